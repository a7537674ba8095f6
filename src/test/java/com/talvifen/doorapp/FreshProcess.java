package com.talvifen.doorapp;

import com.talvifen.doorapp.db.CommonDBHelper;
import com.talvifen.library.util.SPManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric gives each test a new Application but keeps static fields: this drops the process-wide
 * preferences instance and the open per-account database, as a new app process starts without them.
 */
public class FreshProcess {

    public static void reset() {
        ReflectionHelpers.setStaticField(SPManager.class, "instance", null);
        // Drops the open helper before clearing mContext and DB_NAME, so the next test opens the
        // database of its own account.
        CommonDBHelper.changeDBHelper(null);
        ReflectionHelpers.setStaticField(CommonDBHelper.class, "mContext", null);
        ReflectionHelpers.setStaticField(CommonDBHelper.class, "DB_NAME", "");
    }
}
