/*
 * Stand-in for the Huawei push agent SDK (com.huawei.android.pushagent), not the real SDK: the receiver base class.
 * It turns the agent's broadcasts into onToken (registration), onPushMsg (pass-through message bytes) and onEvent
 * (notification opened / button clicked / plugin response), handing the broadcast's extras on.
 */
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

import java.nio.charset.StandardCharsets;

public abstract class PushEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (PushReceiver.ACTION_TOKEN.equals(intent.getAction())) {
            byte[] token = intent.getByteArrayExtra(PushReceiver.KEY_TOKEN);
            onToken(context, token == null ? "" : new String(token, StandardCharsets.UTF_8), extras);
        } else if (PushReceiver.ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            onPushMsg(context, intent.getByteArrayExtra(PushReceiver.KEY_MSG_DATA), extras);
        } else if (PushReceiver.ACTION_EVENT.equals(intent.getAction())) {
            onEvent(context, PushReceiver.Event.valueOf(intent.getStringExtra(PushReceiver.KEY_EVENT)), extras);
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
    }
}
