/*
 * Handles Xiaomi MiPush callbacks. A successful register command stores the registration id and
 * platform name in preferences and, for a logged-in user, binds the device on the server through
 * PushUtils. onReceiveRegisterResult only keeps and logs the id. Clicking a notification opens the
 * home page, arrivals are only logged, and pass-through messages are ignored.
 */
package com.talvifen.doorapp.push.xiaomi;

import android.content.Context;
import android.content.Intent;

import com.talvifen.doorapp.view.homepage.HomepageActivity;
import com.talvifen.library.constant.SPConstants;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class PushReceiverXiaomi extends PushMessageReceiver {

    private static final int SEND_MY_STATE = -1;

    /**
     * This is an instance field, so the failure logs print whatever id this receiver instance last
     * held, possibly null.
     */
    private String mRegId;

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage miPushMessage) {
        Log.v("onNotificationMessageClicked is called. "
                + miPushMessage.toString());
        Intent intent = new Intent(context, HomepageActivity.class);
        // NEW_TASK is required because the receiver's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        miPushMessage.toString();
        Log.i(getClass(), "小米推送:收到一条推送 " + miPushMessage.toString());
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(getClass(), "小米推送：获取给服务器发送命令的结果" + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or too-short argument list leaves the value null instead of throwing; for
        // register, the first argument is the registration id.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0)
                : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1)
                : null);
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                mRegId = cmdArg1;
                // These are the same keys the Huawei receiver writes, so the stored channel is
                // whichever service registered last.
                SPManager.getInstance(context).put("channel_id", mRegId);
                SPManager.getInstance(context).put("channel_style", "xiaomi");
                Log.i("注册成功mRegId:" + mRegId);
                if (!SPManager.getInstance(context).get("isLoginOffline", true)) {
                    PushUtils.sendMyStateUrl(context, SPConstants.LOGIN_STATE);
                }
            } else {
                Log.i("注册失败----" + mRegId);
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        Log.v("onReceiveRegisterResult is called. "
                + miPushCommandMessage.toString());
        String command = miPushCommandMessage.getCommand();
        List<String> arguments = miPushCommandMessage.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0)
                : null);
        if ("register".equals(command)) {
            if (miPushCommandMessage.getResultCode() == 0L) {
                mRegId = cmdArg1;
                Log.i("注册成功mRegId:" + mRegId);
            } else {
                Log.i("注册失败----" + mRegId);
            }
        }
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }

}
