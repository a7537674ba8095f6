/*
 * Stand-in for the SwiftPass pay SDK (com.switfpass.pay.activity, not served by any registry): a payment service
 * that can't be had here. It takes the order and answers, as every payment stand-in here does, that it is not paid
 * (a toast to the user, as the SDK's own screen would tell); nothing in the app can make it paid.
 */
package com.switfpass.pay.activity;

import android.app.Activity;
import android.widget.Toast;

import com.switfpass.pay.bean.RequestMsg;

public class PayPlugin {

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Toast.makeText(activity, "未支付 (" + msg.getTokenId() + ")", Toast.LENGTH_LONG).show();
    }
}
