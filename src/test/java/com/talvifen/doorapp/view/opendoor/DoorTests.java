package com.talvifen.doorapp.view.opendoor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared steps of the door screen tests: a member signed in on the stand-in server, and waiting on the app. */
final class DoorTests {

    /** Fresh server data and member 13800000001 (id 1001, project P-1) signed in, as the login screen leaves it. */
    static Context signedIn() throws Exception {
        // Process state, server and server data are all reset, so nothing from an earlier test
        // carries over.
        FreshProcess.reset();
        StandInServer.start();
        PortalApi.reset();
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> params = new HashMap<>();
        params.put("username", "13800000001");
        // The password is sent MD5-hashed.
        params.put("password", new MD5().getMD5ofStr("123456"));
        // Logs in directly through the HTTP API, without the login screen, and keeps only the
        // token, member id and project.
        String reply = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class)
                .doLogin(HttpService.generateParams(params), HttpService.generateHeaders(params)).execute().body().string();
        JSONObject data = new JSONObject(reply).getJSONObject("data");
        SPManager sp = SPManager.getInstance(context);
        sp.put("token", data.getString("token"));
        sp.put("userId", data.getString("memberId"));
        // The project is fixed to P-1, not read from the reply.
        sp.put("projectId", "P-1");
        return context;
    }

    /**
     * The intent the H5 page's plugin action starts: EbeiPlugins reached through the Cordova bridge of the
     * offline H5 home (the plugin tests' H5Page).
     */
    static Intent pluginStarts(String action) throws Exception {
        // H5Page's constructor, exec and activity field are reached by reflection with
        // setAccessible.
        Class<?> page = Class.forName("com.talvifen.doorapp.plugin.H5Page");
        Constructor<?> open = page.getDeclaredConstructor();
        open.setAccessible(true);
        Object home = open.newInstance();
        Method exec = page.getDeclaredMethod("exec", String.class, String.class);
        exec.setAccessible(true);
        // "[]" passes an empty argument array to the action.
        exec.invoke(home, action, "[]");
        Field activity = page.getDeclaredField("activity");
        activity.setAccessible(true);
        return shadowOf((Activity) activity.get(home)).getNextStartedActivity();
    }

    /** Runs the main looper in 40 ms clock steps, 40 ms of real time each, until done holds (at most maxMs of clock). */
    static void until(long maxMs, Callable<Boolean> done) throws Exception {
        // Checks before each step, so a condition that already holds returns without sleeping. The
        // real sleep lets background threads move along with the clock.
        for (long t = 0; t < maxMs; t += 40) {
            if (done.call()) {
                return;
            }
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // A last check after the final step, so a condition met during that step still passes.
        if (!done.call()) {
            fail("not reached in " + maxMs + " ms");
        }
    }
}
