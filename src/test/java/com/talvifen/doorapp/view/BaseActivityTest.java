/*
 * Tests BaseActivity's permission flow and its pause tracking through Screen, a subclass that
 * records each onPermissionResult value. When permissions are already held, one true result is
 * reported at once. When they are missing, repeated requests open one PermissionActivity, and a
 * refusal leads through a dialog to the app's settings page with one false result. isOnPause
 * follows pause and resume.
 */
package com.talvifen.doorapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.util.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Public and static, because Robolectric has to create it by reflection like any activity.
     */
    public static class Screen extends BaseActivity {
        final List<Boolean> results = new ArrayList<>();

        @Override
        public void onPermissionResult(boolean isSuccess) {
            // Super runs first, so results records the value only after BaseActivity has handled
            // it.
            super.onPermissionResult(isSuccess);
            results.add(isSuccess);
        }
    }

    private Application app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void permissionsAlreadyGrantedAreReportedAtOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.doPermission();

        assertEquals(1, screen.results.size());
        assertTrue(screen.results.get(0));
    }

    @Test
    public void missingPermissionsAreAskedForOnceAndRefusedOnesLeadToTheSettingsThenReportFalse() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        screen.doPermission();
        // A second call while the first request is still open starts nothing more, which the null
        // check on the next started activity confirms.
        screen.doPermission();

        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionUtils.PermissionActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // The request intent is used to build the PermissionActivity, so the activity sees the
        // same extras the app sent.
        PermissionUtils.PermissionActivity asking = Robolectric.buildActivity(PermissionUtils.PermissionActivity.class, request).setup().get();
        // Request code 1 with empty permission and grant arrays makes the asking activity finish
        // and show the dialog checked below.
        asking.onRequestPermissionsResult(1, new String[0], new int[0]);

        assertTrue(asking.isFinishing());
        // The dialog's positive button leads to the app-details settings page; after it, the
        // result is reported false exactly once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, screen.results.size());
        assertFalse(screen.results.get(0));
    }

    @Test
    public void isOnPauseFollowsTheLifecycle() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        assertFalse(controller.get().isOnPause());
        // Pausing through the controller sets isOnPause, and resuming clears it again.
        controller.pause();
        assertTrue(controller.get().isOnPause());
        controller.resume();
        assertFalse(controller.get().isOnPause());
    }
}
