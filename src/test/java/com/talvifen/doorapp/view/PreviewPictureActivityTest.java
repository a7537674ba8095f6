/*
 * Robolectric tests for PreviewPictureActivity, which gets its pictures as a "photos" string-list
 * extra. One test shows a local file twice and checks the dot row, paging by dot and saving. The
 * other serves a file through StandInServer and PortalApi and waits until the first pager page
 * shows a copy in the cache dir. It then checks that destroying the activity deletes that copy.
 */
package com.talvifen.doorapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.polites.android.GestureImageView;
import com.talvifen.doorapp.R;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the controller rather than the activity so a test can drive later lifecycle steps
     * such as destroy; setup runs create, start and resume before returning.
     */
    private ActivityController<PreviewPictureActivity> open(String... photos) {
        Intent intent = new Intent(app, PreviewPictureActivity.class)
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photos)));
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup();
    }

    @Test
    public void localPicturesPageWithDotsAndSave() throws Exception {
        // The three bytes only have to exist on disk under a name the save step can copy; the test
        // never checks them as an image.
        File picture = new File(app.getFilesDir(), "gate.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Passing the same path twice gives two pages, so the dot row must have exactly two
        // children.
        PreviewPictureActivity activity = open(picture.getPath(), picture.getPath()).get();
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.view_dots);
        assertEquals(2, dots.getChildCount());
        // Clicking the second dot must move the pager to index 1, which ties each dot to its page.
        dots.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        ViewGroup right = (ViewGroup) activity.findViewById(R.id.right_layout);
        // The first child of right_layout is the save button.
        right.getChildAt(0).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        // && binds tighter than ||, so this passes on the gallery-success toast alone, or on the
        // plain success toast together with gate.jpg existing in the "save" external cache folder.
        assertTrue(toast, toast.equals(activity.getString(R.string.ebei_save_success_to_gallery))
                || toast.equals(activity.getString(R.string.ebei_save_success))
                && new File(CommonUtil.getExternalCacheFile(activity, "save"), "gate.jpg").exists());
    }

    @Test
    public void remotePictureIsDownloadedAndRemovedAfterwards() throws Exception {
        StandInServer.start();
        PortalApi.putFile("notice.jpg", new byte[]{9, 8, 7});
        ActivityController<PreviewPictureActivity> controller = open(PortalApi.FILES_URL + "notice.jpg");
        File shown = new File(app.getCacheDir(), "notice.jpg");
        ViewGroup pager = (ViewGroup) controller.get().findViewById(R.id.viewpager);
        GestureImageView view = (GestureImageView) pager.getChildAt(0);
        // Polls up to 250 times with 20 ms sleeps, about 5 seconds, and idles the main looper each
        // round so work posted back to the main thread runs; it stops early once the page has an
        // image path.
        for (int i = 0; i < 250 && view.getImagePath() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(shown.getPath(), view.getImagePath());
        // The "ori_"-prefixed download copy must be gone once the shown picture is in place.
        assertFalse("download copy removed", new File(app.getCacheDir(), "ori_notice.jpg").exists());
        // Destroying the activity must delete the shown cache file, which the next line checks.
        controller.destroy();
        assertFalse(shown.exists());
    }
}
