/*
 * Drives HttpService's Retrofit calls against StandInServer and PortalApi: a login parsed into
 * LoginModel, a rejected login, the token-invalid path for both an HTTP 401 and a 200 reply that
 * carries a token code, and file downloads. Every call reports to one listener that collects
 * successes and errors in shared lists. settle then waits for the io thread and drains the main
 * looper, so the tests can count how often each callback ran. FreshProcess.reset and
 * PortalApi.reset run before each test.
 */
package com.talvifen.doorapp.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talvifen.doorapp.FreshProcess;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.http.model.LoginModel;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.http.service.HttpOperateServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.MD5;
import com.talvifen.library.util.SPManager;
import com.talvifen.stub.server.PortalApi;
import com.talvifen.stub.server.StandInServer;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    private Context context;
    private final List<Object> results = new ArrayList<>();
    private final List<EbeiErrorCode> errors = new ArrayList<>();
    /**
     * It is written in onDoInBackground on whatever thread runs that callback and read on the test
     * thread, hence volatile.
     */
    private volatile boolean backgroundOffMainThread;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        StandInServer.start();
        PortalApi.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * The same listener shape serves every call: onSuccess and onError append to the test's lists,
     * and onDoInBackground records whether it ran off the main looper's thread.
     */
    private <T> HttpListener<T> listener() {
        return new HttpListener<T>() {
            @Override
            public void onSuccess(T t) {
                results.add(t);
            }

            @Override
            public void onError(EbeiErrorCode errorCode) {
                errors.add(errorCode);
            }

            @Override
            public void onDoInBackground(T t) {
                backgroundOffMainThread = Looper.myLooper() != Looper.getMainLooper();
            }
        };
    }

    /** Lets the io thread finish and the main looper deliver, then a little more for late calls. */
    private void settle() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, until a first callback lands; idling the main
        // looper on each round delivers callbacks posted to it.
        for (int i = 0; i < 500 && results.isEmpty() && errors.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The extra 100 ms and idle give a second, late callback time to appear, so the assertions
        // of exactly one result or one error mean something.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private retrofit2.Call<okhttp3.ResponseBody> loginCall(String username, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // The server receives the MD5 of the password, not the password itself, so the wrong
        // password below sends a different hash.
        params.put("password", new MD5().getMD5ofStr(password));
        // One map feeds both generateParams and generateHeaders, so the body and headers are built
        // from the same values.
        return HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class)
                .doLogin(HttpService.generateParams(params), HttpService.generateHeaders(params));
    }

    private retrofit2.Call<okhttp3.ResponseBody> passDetailCall() {
        Map<String, String> params = new HashMap<>();
        params.put("memberId", "1001");
        return HttpService.getInstance().getRxGsonRetrofit().create(HttpOperateServiceRx.class)
                .getPassDetail(HttpService.generateParams(params), HttpService.generateHeaders(params));
    }

    @Test
    public void executeHttpHandsTheServersReplyAsAParsedModelToTheListener() throws Exception {
        HttpService.getInstance().executeHttp(context, loginCall("13800000001", "123456"), this.<LoginModel>listener(), LoginModel.class);
        settle();

        assertTrue(errors.isEmpty());
        assertEquals(1, results.size());
        LoginModel model = (LoginModel) results.get(0);
        assertEquals("200", model.getStatus());
        // getData comes back as a generic object; a round trip through Gson into a JSONObject lets
        // its fields be read by name.
        JSONObject data = new JSONObject(new Gson().toJson(model.getData()));
        assertEquals("1001", data.getString("memberId"));
        assertFalse(data.getString("token").isEmpty());
        assertTrue(backgroundOffMainThread);
    }

    @Test
    public void aStatusOtherThan200ReachesTheListenerOnceWithTheServersMessage() throws Exception {
        HttpService.getInstance().executeHttp(context, loginCall("13800000001", "wrong"), this.<LoginModel>listener(), LoginModel.class);
        settle();

        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        // The error text is the message from the server's reply, passed through to the listener.
        assertEquals("用户名或密码错误", errors.get(0).getErrorMsg());
    }

    @Test
    public void http401AndTokenCodeRepliesTakeTheTokenInvalidPathWithOneLogoutAlert() throws Exception {
        // An activity is running, so the token-invalid alert has a screen to appear on.
        Robolectric.buildActivity(BaseActivity.class).setup();

        // unknown token: HTTP 401
        SPManager.getInstance(context).put("token", "not-a-token");
        HttpService.getInstance().executeHttp(context, passDetailCall(), this.<String>listener(), String.class, false);
        settle();
        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        // -100 is the code the listener gets on the token-invalid path, both for the 401 here and
        // for the token-code reply below.
        assertEquals(-100, errors.get(0).getErrorCode());
        assertNotNull(EbeiApplication.getDialog("tokenValidDialog"));
        // The alert is recorded twice: as the dialog kept under tokenValidDialog and as a
        // preference flag of the same name.
        assertTrue(SPManager.getInstance(context).get("tokenValidDialog", false));
        Object alert = EbeiApplication.getDialog("tokenValidDialog");

        // stale token: 200 with token_code in the body; the alert already showing is not doubled
        HttpService.getInstance().executeHttp(context, loginCall("13800000001", "123456"), this.<LoginModel>listener(), LoginModel.class);
        settle();
        // Removing the login result empties the list again, so the next settle waits for the next
        // call and does not stop at once on this login.
        String token = new JSONObject(new Gson().toJson(((LoginModel) results.remove(0)).getData())).getString("token");
        PortalApi.expireToken(token);
        SPManager.getInstance(context).put("token", token);
        // The errors list is cleared for the same reason, and so that the count below covers only
        // the second failure.
        errors.clear();
        HttpService.getInstance().executeHttp(context, passDetailCall(), this.<String>listener(), String.class, false);
        settle();
        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        assertEquals(-100, errors.get(0).getErrorCode());
        // The stored dialog is still the same object, so the second failure reused the alert
        // already kept instead of storing a new one.
        assertTrue(Objects.equals(alert, EbeiApplication.getDialog("tokenValidDialog")));
    }

    @Test
    public void downloadFileWritesTheFileAndAMissingFileFailsOnce() throws Exception {
        File target = new File(context.getCacheDir(), "ad.png");
        HttpService.getInstance().downloadFile(context, this.<String>listener(), null, PortalApi.FILES_URL + "ad-start.png", target.getPath());
        settle();
        // A successful download hands the listener the string 200, not the file; the file itself
        // is checked by its length.
        assertEquals("200", results.get(0));
        assertTrue(target.length() > 0);

        results.clear();
        HttpService.getInstance().downloadFile(context, this.<String>listener(), null, PortalApi.FILES_URL + "missing.png", target.getPath());
        settle();
        assertTrue(results.isEmpty());
        assertEquals(1, errors.size());
        // A missing file gives error code -2, and after settle's extra wait there is still only
        // one error.
        assertEquals(-2, errors.get(0).getErrorCode());
    }
}
