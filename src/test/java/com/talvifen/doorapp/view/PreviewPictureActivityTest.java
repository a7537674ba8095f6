package com.talvifen.doorapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.talvifen.doorapp.R;
import com.talvifen.library.util.CommonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private PreviewPictureActivity open(String... photos) {
        Intent intent = new Intent(app, PreviewPictureActivity.class)
                .putStringArrayListExtra("photos", new ArrayList<>(Arrays.asList(photos)));
        return Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
    }

    @Test
    public void localPicturesPageWithDotsAndSave() throws Exception {
        File picture = new File(app.getFilesDir(), "gate.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3});
        out.close();
        PreviewPictureActivity activity = open(picture.getPath(), picture.getPath());
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.view_dots);
        assertEquals(2, dots.getChildCount());
        dots.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        ViewGroup right = (ViewGroup) activity.findViewById(R.id.right_layout);
        right.getChildAt(0).performClick();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.equals(activity.getString(R.string.ebei_save_success_to_gallery))
                || toast.equals(activity.getString(R.string.ebei_save_success))
                && new File(CommonUtil.getExternalCacheFile(activity, "save"), "gate.jpg").exists());
    }
}
