/*
 * Static holder for the process-wide Context, filled in once by OpenDoorManager's constructor.
 */
package com.welvetec.opendoor;

import android.content.Context;

public final class AppContextHolder {
    public static Context appContext;
}
