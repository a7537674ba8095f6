/*
 * Runs an Android service that keeps one MQTT client on a single background thread. The static
 * action helpers send start, stop and send intents to onStartCommand, which queues connect,
 * publish or disconnect on the single-thread executor, so these tasks run one at a time in arrival
 * order. connect() loops until a client is connected or the service is stopped, then stores it in
 * mClient for publish and disconnect to read. Paho callbacks turn link changes into broadcasts and
 * forward each payload to MessageService.
 */
package com.talvifen.doorapp.mqtt;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.talvifen.doorapp.push.MessageService;
import com.talvifen.library.constant.MessageConstants;
import com.talvifen.library.util.Log;
import com.talvifen.library.util.SPManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * MQTT 消息服务：以 deviceID 为客户端 id 连接消息服务器，订阅主题 deviceID，收到的消息交给
 * MessageService；连接状态以广播 ACTION_CONNECT_STATUS 发出。
 */
public class PushService extends Service implements MqttCallbackExtended {

    /** 消息服务器地址 */
    public static String MQTT_HOST = "tcp://portal.example:1883";
    /** 发送消息的主题 */
    public static final String SEND_TOPIC = "ebei/message";
    /** 首次连接失败后重试的间隔（秒） */
    private static final int RETRY_SECONDS = 30;

    /**
     * These are the intent actions read by onStartCommand. A null intent, as Android delivers on a
     * sticky restart, is treated as ACTION_START.
     */
    private static final String ACTION_START = "com.talvifen.doorapp.mqtt.ACTION_START";
    private static final String ACTION_STOP = "com.talvifen.doorapp.mqtt.ACTION_STOP";
    private static final String ACTION_SEND = "com.talvifen.doorapp.mqtt.ACTION_SEND";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * This one worker thread runs every connect, publish and disconnect in turn. While connect()
     * sleeps between retries, queued publish and disconnect tasks wait behind it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null only once connect and subscribe have both succeeded; disconnect() sets it back to
     * null before closing the old client.
     */
    private volatile MqttClient mClient;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker's connect
     * loop. It also stops repeated start intents from queuing a second connect task.
     */
    private volatile boolean isStarted;
    private String mTopic;

    public static void actionStart(Context context) {
        context.startService(new Intent(context, PushService.class).setAction(ACTION_START));
    }

    public static void actionStop(Context context) {
        context.startService(new Intent(context, PushService.class).setAction(ACTION_STOP));
    }

    public static void actionSendMessage(Context context, String message) {
        context.startService(new Intent(context, PushService.class).setAction(ACTION_SEND)
                .putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_START : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // Clearing isStarted before queuing disconnect makes a connect loop that is still
            // retrying exit after its current attempt or sleep.
            isStarted = false;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
            stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_SEND.equals(action)) {
            // The message is read here on the main thread. If no client is connected yet,
            // publish() drops it; it is not kept for a later connection.
            final String message = intent.getStringExtra(EXTRA_MESSAGE);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    publish(message);
                }
            });
            return START_STICKY;
        }
        if (!isStarted) {
            isStarted = true;
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            });
        }
        return START_STICKY;
    }

    private void connect() {
        while (isStarted && mClient == null) {
            // The device id is reread on each attempt and serves as both the MQTT client id and
            // the subscribed topic.
            String deviceId = SPManager.getInstance(this).get("deviceID", "");
            sendConnectStatus(MessageConstants.CONNECTING);
            try {
                MqttClient client = new MqttClient(MQTT_HOST, deviceId, new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                // The session is persistent with automatic reconnect, so drops after the first
                // success are handled by the client and reported through connectComplete, not by
                // this loop.
                options.setCleanSession(false);
                options.setAutomaticReconnect(true);
                options.setKeepAliveInterval(60);
                client.setCallback(this);
                client.connect(options);
                mTopic = deviceId;
                client.subscribe(mTopic, 1);
                // Stored only after subscribe succeeds, so a failure at any earlier step leaves
                // mClient null and the loop retries with a new client.
                mClient = client;
                Log.i("PushService", "connected " + MQTT_HOST + " topic " + mTopic);
                sendConnectStatus(MessageConstants.CONNECTED);
            } catch (Exception e) {
                Log.e("PushService", "connect failed: " + e);
                sendConnectStatus(MessageConstants.DISCONNECTED);
                try {
                    // An interrupt during the wait ends connect() without another attempt.
                    TimeUnit.SECONDS.sleep(RETRY_SECONDS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void disconnect() {
        // The field is read and cleared first, so a publish queued after this sees null and drops
        // its message.
        MqttClient client = mClient;
        mClient = null;
        if (client != null) {
            try {
                client.disconnect();
                client.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The disconnected status is broadcast even when no client existed.
        sendConnectStatus(MessageConstants.DISCONNECTED);
    }

    private void publish(String message) {
        MqttClient client = mClient;
        if (client == null || message == null) {
            Log.e("PushService", "not connected, message dropped");
            return;
        }
        try {
            // The payload is sent as UTF-8 bytes at QoS 1 and is not retained; failures are only
            // printed.
            client.publish(SEND_TOPIC, message.getBytes(Charset.forName("UTF-8")), 1, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendConnectStatus(int status) {
        sendBroadcast(new Intent(MessageConstants.ACTION_CONNECT_STATUS).putExtra(MessageConstants.CONNECT_STATUS, status));
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // connect() already reports the first connection, so only automatic reconnects broadcast
        // CONNECTED_AGAIN.
        if (reconnect) {
            sendConnectStatus(MessageConstants.CONNECTED_AGAIN);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        Log.e("PushService", "connection lost: " + cause);
        // Only a broadcast is sent; mClient stays set so the client's automatic reconnect can
        // restore the link.
        sendConnectStatus(MessageConstants.DISCONNECTED);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String messageStr = new String(message.getPayload(), Charset.forName("UTF-8"));
        Log.i("PushService", "message arrived " + messageStr);
        // The topic is not checked; every payload is decoded as UTF-8 and passed to MessageService
        // in a start intent.
        startService(new Intent(this, MessageService.class).putExtra("messageStr", messageStr));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onDestroy() {
        // As with ACTION_STOP, isStarted is cleared first. Disconnect is queued before shutdown(),
        // which lets queued tasks finish but accepts no new ones.
        isStarted = false;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
