package com.talvifen.doorapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.EMessage;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.EMessageDao;
import com.talvifen.doorapp.push.MessageHelper;
import com.talvifen.doorapp.push.MessageService;
import com.talvifen.library.constant.MessageConstants;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MqttMessageTest {

    private final Server broker = new Server();
    private Application app;
    private ServiceController<PushService> pushService;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "1883");
        // Only plain TCP is needed: no websocket listener, no persistence, and anonymous clients
        // are allowed, since the test's own client connects without credentials.
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("allow_anonymous", "true");
        broker.startServer(new MemoryConfig(properties));
        app = RuntimeEnvironment.getApplication();
        // Any message handling left from earlier is stopped before the test sets a user.
        MessageHelper.stopMessage();
    }

    @After
    public void tearDown() {
        if (pushService != null) {
            // The service is destroyed while the broker is still running.
            pushService.destroy();
        }
        broker.stopServer();
    }

    /**
     * getNextStartedService takes intents off the queue in order; intents for other services are
     * dropped while it polls up to 1000 times at 10 ms, about 10 s.
     */
    private Intent nextStartedService(Class<?> service) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no start of " + service.getSimpleName());
    }

    /**
     * Scans every broadcast sent so far, not only new ones, so a matching intent sent earlier is
     * returned at once.
     */
    private Intent broadcast(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void anMqttMessageForTheUserIsStoredUnreadAndBroadcast() throws Exception {
        User user = new User();
        user.initWithJson("{\"memberId\":\"1001\",\"userAccount\":\"13800000001\",\"token\":\"tk\"}");
        EbeiApplication.setUser(user);

        // Setting the user is followed by a started-service intent for PushService, which is built
        // from that intent and started here.
        pushService = Robolectric.buildService(PushService.class, nextStartedService(PushService.class)).create().startCommand(0, 1);
        Intent status = broadcast(MessageConstants.ACTION_CONNECT_STATUS);
        // The first status broadcast may not yet report CONNECTED, so the latest broadcast is
        // reread for up to about 10 s; -9 is only the default used when the extra is missing.
        for (int i = 0; i < 1000 && status.getIntExtra(MessageConstants.CONNECT_STATUS, -9) != MessageConstants.CONNECTED; i++) {
            Thread.sleep(10);
            status = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        }
        assertEquals(MessageConstants.CONNECTED, status.getIntExtra(MessageConstants.CONNECT_STATUS, -9));

        // The publish waits until the service is connected: the message is not retained, so the
        // broker delivers it only to clients subscribed at that moment.
        MqttClient server = new MqttClient("tcp://127.0.0.1:1883", "server", new MemoryPersistence());
        server.connect();
        // QoS 1, not retained; 1001 in the topic matches the memberId of the user set above.
        server.publish("1:1001", ("{\"messageId\":\"M-1\",\"messageType\":\"2\",\"fromId\":\"10041\",\"fromName\":\"物业中心\","
                + "\"content\":\"访客已到达\",\"time\":\"2024-05-02 10:00:00\",\"invokeUrl\":\"\"}").getBytes(StandardCharsets.UTF_8), 1, false);
        server.disconnect();

        // The message is handled in MessageService, which is started by intent and, like
        // PushService, has to be built here.
        Robolectric.buildService(MessageService.class, nextStartedService(MessageService.class)).create().startCommand(0, 1);
        Intent received = broadcast(MessageConstants.ACTION_MESSAGE_RECEIVE);
        // Idles the main looper so that work posted there runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The receive broadcast is limited to this app's package.
        assertEquals(app.getPackageName(), received.getPackage());
        EMessage broadcastMessage = (EMessage) received.getSerializableExtra(MessageConstants.MESSAGE);
        assertEquals("M-1", broadcastMessage.getMessageId());
        EMessage stored = EMessageDao.getInstance().query(null, "messageId = ?", new String[]{"M-1"});
        assertNotNull(stored);
        assertEquals("访客已到达", stored.getContent());
        // A new message is stored with readFlag 0, and it is the only unread row.
        assertEquals("0", stored.getReadFlag());
        assertEquals(1, EMessageDao.getInstance().queryCount("readFlag = '0'", null));
        // Marking messageType 2 as read updates exactly that one row.
        assertTrue(EMessageDao.getInstance().setMessageReadByType("2") == 1);
    }
}
