/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), not the real SDK: it records what the app reports
 * in memory (visible through the logger) and sends nothing.
 */
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tencent.stat.common.StatCommonHelper;

import java.util.ArrayList;
import java.util.List;

public class StatService {

    /** What has been reported, newest last. */
    public static final List<String> REPORTED = new ArrayList<>();

    public static void report(String event) {
        synchronized (REPORTED) {
            REPORTED.add(event);
        }
        StatCommonHelper.getLogger().d(event);
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                report("page begin " + activity.getClass().getName());
            }

            public void onActivityPaused(Activity activity) {
                report("page end " + activity.getClass().getName());
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean startStatService(Context context, String appKey, String sdkVersion) {
        report("start " + appKey + " " + sdkVersion);
        return true;
    }

    public static void reportMultiAccount(Context context, StatMultiAccount account) {
        report("account " + account.getAccountType() + " " + account.getAccount());
    }

    public static void removeMultiAccount(Context context, StatMultiAccount.AccountType type) {
        report("remove account " + type);
    }
}
