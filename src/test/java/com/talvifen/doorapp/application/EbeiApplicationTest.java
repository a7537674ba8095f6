/*
 * Checks EbeiApplication's process-wide state under Robolectric: the record of open activities,
 * which exit uses to finish them all and then broadcast ACTION_EXIT_APP, and how the logged-in
 * user is found again after onCreate runs anew. FreshProcess.reset() runs before each test so
 * static state from earlier tests does not carry in.
 */
package com.talvifen.doorapp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.constants.ActionConstants;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EbeiApplicationTest {

    private Application app;

    @Before
    public void setUp() {
        FreshProcess.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void exitFinishesEveryOpenScreenAndTellsTheRest() {
        Activity first = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Activity second = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The activity set up last is the one getTopActivity returns, so the record follows
        // creation order.
        assertSame(second, EbeiApplication.getTopActivity());

        EbeiApplication.exit();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        // Only the last broadcast is checked, so ACTION_EXIT_APP must come after any other
        // broadcast exit sends.
        Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(ActionConstants.ACTION_EXIT_APP, last.getAction());
    }

    @Test
    public void afterARestartTheLoggedInUserComesBackFromTheAccountsDatabase() {
        User user = new User();
        user.initWithJson("{\"memberId\":\"1002\",\"userAccount\":\"13800000002\",\"token\":\"tk\",\"nickname\":\"阿陈\"}");
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);
        // With the offline flag false the stored account counts as logged in, so after the restart
        // the user is read from the per-account database written just above.
        SPManager.getInstance(app).put("isLoginOffline", false);

        app.onCreate(); // a new process: nothing in memory
        assertEquals("阿陈", EbeiApplication.getLoginUser().getUserName());

        app.onCreate();
        SPManager.getInstance(app).put("isLoginOffline", true); // logged out
        // The flag is set after the second onCreate, yet getLoginUser already returns null, so the
        // flag is consulted on each call and not only at startup.
        assertNull(EbeiApplication.getLoginUser());
    }
}
