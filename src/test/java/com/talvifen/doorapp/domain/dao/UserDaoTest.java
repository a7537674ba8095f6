/*
 * Exercises UserDao against real SQLite files under Robolectric. A user is saved in a database
 * named after its account, read back, updated in place and marked logged out, and a second
 * account's database does not see it. A second test runs DBOperateSQLiteHelper.addColumn on an
 * in-memory table and checks that it adds a column that EMessage needs.
 */
package com.talvifen.doorapp.domain.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.doorapp.db.DBOperateSQLiteHelper;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.User;
import com.talvifen.library.util.SPManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDaoTest {

    @Before
    public void setUp() {
        FreshProcess.reset();
    }

    @Test
    public void userIsStoredAndReadBackInTheAccountsOwnDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        User user = new User();
        user.initWithJson("{\"memberId\":\"1001\",\"userAccount\":\"13800000001\",\"token\":\"tk-1\","
                + "\"nickname\":\"Lin\",\"ownerInfos\":[{\"ownerName\":\"Lin\"}]}");
        user.setLoginStatus("1");

        // setUser comes before the insert; afterwards the database in use is named after the
        // account, 13800000001 followed by _ebei.db.
        EbeiApplication.setUser(user);
        UserDao.getInstance().insertOrUpdate(user);

        assertEquals("13800000001_ebei.db", CommonDBHelper.getDbName());
        assertTrue(context.getDatabasePath("13800000001_ebei.db").exists());
        // Besides the database row, the user's id and account also end up in shared preferences.
        assertEquals("1001", SPManager.getInstance(context).get("userId", ""));
        assertEquals("13800000001", SPManager.getInstance(context).get("userAccount", ""));
        User read = UserDao.getInstance().getUserByAccount("13800000001");
        assertEquals("1001", read.getUserId());
        assertEquals("tk-1", read.getToken());
        assertEquals("Lin", read.getUserName());
        assertEquals("1", read.getLoginStatus());

        // updating the same account replaces the row; logout marks it
        user.setToken("tk-2");
        UserDao.getInstance().insertOrUpdate(user);
        UserDao.getInstance().setUserLogout("13800000001");
        read = UserDao.getInstance().getUserByAccount("13800000001");
        assertEquals("tk-2", read.getToken());
        assertEquals("0", read.getLoginStatus());
        // A null selection counts every row, and the count is one, so the second insertOrUpdate
        // replaced the row instead of adding a new one.
        assertEquals(1, UserDao.getInstance().queryCount(null, null));

        // another account has its own database without this user
        CommonDBHelper.changeDBHelper("13800000002");
        assertNull(UserDao.getInstance().getUserByAccount("13800000001"));
    }

    @Test
    public void anUpgradeAddsAColumnWhoseNameIsPartOfAnExistingOne() {
        // create(null) gives an in-memory database, so nothing is left on disk between runs.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE message (messageId TEXT, content TEXT, sendTime TEXT)");
        // The table has sendTime but no time column, and time is part of the name sendTime; the
        // insert below returns -1 unless addColumn added time as a column of its own.
        DBOperateSQLiteHelper.addColumn(db, EMessage.class);
        ContentValues values = new ContentValues();
        values.put("time", "2024-05-02 10:00:00");
        assertTrue(db.insert("message", null, values) != -1);
    }
}
