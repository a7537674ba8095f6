/*
 * Stand-in for the ChinaUMS unified-pay SDK (com.chinaums.pppay.unify, not served by any registry): a payment
 * service that can't be had here. It takes the request and answers, as every payment stand-in here does, that the
 * order is not paid (a toast to the user, as the SDK's own screen would tell); nothing in the app can make it paid.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.widget.Toast;

public class UnifyPayPlugin {

    private final Context context;

    private UnifyPayPlugin(Context context) {
        this.context = context;
    }

    public static UnifyPayPlugin getInstance(Context context) {
        return new UnifyPayPlugin(context);
    }

    public void sendPayRequest(UnifyPayRequest request) {
        Toast.makeText(context, "未支付 (" + request.payChannel + ")", Toast.LENGTH_LONG).show();
    }
}
