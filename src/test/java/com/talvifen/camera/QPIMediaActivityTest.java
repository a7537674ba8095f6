package com.talvifen.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.SPManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QPIMediaActivityTest {

    /**
     * Starts the screen with the "mediaType" extra, a bitmask of the MEDIA_TYPE_* flags; setup()
     * takes it through create, start and resume.
     */
    private static QPIMediaActivity open(int mediaType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QPIMediaActivity.class).putExtra("mediaType", mediaType);
        return Robolectric.buildActivity(QPIMediaActivity.class, intent).setup().get();
    }

    /**
     * Writes the picture as a JPEG (quality 90) to the given path, then opens the preview on that
     * path.
     */
    private static QPIPicturePreviewActivity openPreview(File photo, Bitmap picture) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FileOutputStream out = new FileOutputStream(photo);
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        QPIPicturePreviewActivity preview = Robolectric.buildActivity(QPIPicturePreviewActivity.class,
                new Intent(app, QPIPicturePreviewActivity.class).putExtra("bitmap path extra", photo.getPath())).setup().get();
        // 50 rounds of 20 ms give about a second of real time. The image work done off the main
        // thread can then post back, and idle() delivers it.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return preview;
    }

    /**
     * Checks RESULT_OK first, so a cancelled screen fails here rather than on an empty path list.
     */
    private static List<String> result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return PublicUtil.getMediaPathsFromIntent(shadow.getResultIntent());
    }

    @Test
    public void videoPageRecordsAVideo() {
        QPIMediaActivity activity = open(QPIMediaActivity.MEDIA_TYPE_CAMERA | QPIMediaActivity.MEDIA_TYPE_VIDEO);
        ViewPager modes = (ViewPager) activity.findViewById(R.id.viewpager_mode);
        // With the camera and video flags, camera is page 1 and video is page 0.
        assertEquals("camera first", 1, modes.getCurrentItem());
        modes.setCurrentItem(0);
        // Lets the video fragment attach before its start button is clicked.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The first click starts recording; the second stops it and finishes the screen with the
        // file.
        activity.findViewById(R.id.start).performClick();
        activity.findViewById(R.id.start).performClick();
        List<String> video = result(activity);
        // The video's path must parse as type "2", and it must sit under the app's own folder.
        assertEquals("2", CommonUtil.parseTypeByPath(video.get(0)));
        assertTrue(video.get(0).startsWith(PublicUtil.getAppFile(activity)));
    }

    @Test
    public void voicePageRecordsAndBackDropsARecording() {
        QPIMediaActivity activity = open(QPIMediaActivity.MEDIA_TYPE_VOICE);
        activity.findViewById(R.id.start).performClick();
        // Back during a recording is consumed (returns true). It drops the recording instead of
        // closing the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse("recording dropped, screen stays", activity.isFinishing());
        activity.findViewById(R.id.start).performClick();
        activity.findViewById(R.id.start).performClick();
        // A voice recording's path parses as type "3".
        assertEquals("3", CommonUtil.parseTypeByPath(result(activity).get(0)));
    }

    @Test
    public void previewAnswersDecideWhichPhotosAreKept() {
        QPIMediaActivity activity = open(QPIMediaActivity.MEDIA_TYPE_CAMERA);
        activity.findViewById(R.id.start).performClick();
        ShadowActivity.IntentForResult first = shadowOf(activity).getNextStartedActivityForResult();
        String kept = first.intent.getStringExtra("bitmap path extra");
        // What QPIPicturePreviewActivity does on "take another" (RESULT_NEXT).
        SPManager.getInstance(activity).put("PHOTOS_KEY", kept);
        // RESULT_NEXT keeps the stored photo, so the use counter shows "1".
        shadowOf(activity).receiveResult(first.intent, QPIPicturePreviewActivity.RESULT_NEXT, new Intent());
        assertEquals("1", ((android.widget.TextView) activity.findViewById(R.id.use_count)).getText().toString());

        activity.findViewById(R.id.start).performClick();
        ShadowActivity.IntentForResult second = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_RECAPURE discards the second shot, so only the first one is returned.
        shadowOf(activity).receiveResult(second.intent, QPIPicturePreviewActivity.RESULT_RECAPURE, new Intent());
        activity.findViewById(R.id.view_use).performClick();
        List<String> photos = result(activity);
        assertEquals(1, photos.size());
        assertEquals(kept, photos.get(0));
        // Using the photos empties the PHOTOS_KEY store.
        assertEquals("", SPManager.getInstance(activity).get("PHOTOS_KEY", ""));
    }

    @Test
    public void drawingOnAPhotoSavesItAsANewPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(PublicUtil.getAppFile(app), "IMG_1.jpg");
        QPIPicturePreviewActivity preview = openPreview(photo, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        HandWrite handWrite = (HandWrite) preview.findViewById(R.id.handwrite);
        // HandWrite is drawn after each touch event, so each stroke segment is rendered before the
        // next arrives.
        Canvas screen = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        handWrite.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        handWrite.draw(screen);
        handWrite.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 30, 0));
        handWrite.draw(screen);
        // The delete button shows once something has been drawn.
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ivDelete).getVisibility());

        preview.findViewById(R.id.view_use).performClick();
        String saved = shadowOf(preview).getResultIntent().getStringExtra("bitmap path extra");
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(new File(saved).exists());
        // The drawn picture is saved under a new path. The original file is removed, and
        // PHOTOS_KEY holds the new path.
        assertFalse("drawn picture replaces the photo", photo.exists());
        assertEquals(saved, SPManager.getInstance(app).get("PHOTOS_KEY", ""));
    }

    @Test
    public void standaloneRecorderRecordsVoice() {
        MediaRecorderActivity activity = Robolectric.buildActivity(MediaRecorderActivity.class).setup().get();
        // The standalone recorder hides the bottom bar.
        assertEquals(View.GONE, activity.findViewById(R.id.view_bottom).getVisibility());
        activity.findViewById(R.id.start).performClick();
        activity.findViewById(R.id.start).performClick();
        assertEquals("3", CommonUtil.parseTypeByPath(result(activity).get(0)));
    }

    @Test
    public void tapOnTheShownModeLabelKeepsTheMode() {
        QPIMediaActivity activity = open(QPIMediaActivity.MEDIA_TYPE_CAMERA | QPIMediaActivity.MEDIA_TYPE_VIDEO
                | QPIMediaActivity.MEDIA_TYPE_VOICE);
        ViewPager modes = (ViewPager) activity.findViewById(R.id.viewpager_mode);
        View strip = activity.findViewById(R.id.container_mode);
        // Centre of the pager inside the strip, where the label of the current mode sits. A tap
        // there must leave page 1 (camera) in place.
        float x = modes.getLeft() + modes.getWidth() / 2f;
        float y = modes.getHeight() / 2f;
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(1, modes.getCurrentItem());
    }

    @Test
    public void swipeDuringASwitchLeavesThePagerOnTheShownMode() {
        QPIMediaActivity activity = open(QPIMediaActivity.MEDIA_TYPE_CAMERA | QPIMediaActivity.MEDIA_TYPE_VIDEO
                | QPIMediaActivity.MEDIA_TYPE_VOICE);
        ViewPager modes = (ViewPager) activity.findViewById(R.id.viewpager_mode);
        // The second switch is requested before the first one's transaction runs. The pager must
        // stay on page 0, with its video fragment.
        modes.setCurrentItem(0);
        modes.setCurrentItem(2);
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, modes.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof VideoFragment);
    }

    @Test
    public void recreatedScreenKeepsOneFragmentAndThePhotos() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QPIMediaActivity.class)
                .putExtra("mediaType", QPIMediaActivity.MEDIA_TYPE_CAMERA | QPIMediaActivity.MEDIA_TYPE_VOICE);
        ActivityController<QPIMediaActivity> controller = Robolectric.buildActivity(QPIMediaActivity.class, intent).setup();
        // A photo kept in the preview before the screen is recreated.
        SPManager.getInstance(controller.get()).put("PHOTOS_KEY", "/photos/IMG_1.jpg");
        // Recreating must not add a second fragment. The counter is rebuilt from PHOTOS_KEY.
        QPIMediaActivity activity = controller.recreate().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals("1", ((TextView) activity.findViewById(R.id.use_count)).getText().toString());

        ((ViewPager) activity.findViewById(R.id.viewpager_mode)).setCurrentItem(1);
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0) instanceof MediaRecorderFragment);
    }

    @Test
    public void recreatedRecorderScreenHasOneRecorder() {
        MediaRecorderActivity activity = Robolectric.buildActivity(MediaRecorderActivity.class).setup().recreate().get();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void deleteAfterAFailedSaveClosesThePreview() throws Exception {
        File folder = new File(PublicUtil.getAppFile(RuntimeEnvironment.getApplication()), "shots");
        folder.mkdirs();
        File photo = new File(folder, "IMG_3.png");
        QPIPicturePreviewActivity preview = openPreview(photo, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The folder goes away, so saving the photo fails.
        photo.delete();
        folder.delete();
        // The save fails, so the preview stays open. Exit then reports RESULT_RECAPURE.
        preview.findViewById(R.id.view_use).performClick();
        assertFalse(preview.isFinishing());
        preview.findViewById(R.id.exit).performClick();
        assertEquals(QPIPicturePreviewActivity.RESULT_RECAPURE, shadowOf(preview).getResultCode());
    }
}
