/*
 * Adapts OkHttp's callback to a parse-and-dispatch flow. A successful HTTP reply body is decoded
 * into ApiResponse with the subclass's data class, then checked for a zero err and a data object
 * that reports success before it reaches onSuccess. Transport failures, bad status codes, non-zero
 * err and parse errors go to onError. The thread that creates the callback decides once whether
 * results are posted to the main thread.
 */
package com.welvetec.http;

import android.os.Handler;
import android.os.Looper;

import com.welvetec.opendoor.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class HttpCallback<DataType extends ResponseData> implements Callback {
    private boolean postToMain = true;
    protected boolean logBody = true;

    protected Class dataClass;

    /**
     * A callback built on the main thread later posts its results to the main looper, while one
     * built on a worker thread runs them on OkHttp's thread.
     */
    public HttpCallback(Class dataClass) {
        this.dataClass = dataClass;
        if (isMainThread()) {
            postToMain = true;
        } else {
            postToMain = false;
        }
    }


    @Override
    public final void onFailure(Call call, final IOException e) {
        // Network failures are reported as code -99 with the exception's message.
        if (postToMain && !isMainThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onError(-99, e.getMessage());
                }
            });
        } else {
            onError(-99, e.getMessage());
        }
    }

    private static boolean isMainThread() {
        boolean isMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        Logger.log("HttpCallback", "isRunMainThread == " + isMainThread);
        return isMainThread;
    }

    @Override
    public void onResponse(Call call, final Response response) {
        int code = response.code();
        Logger.log("HttpCallback", "onResponse code == " + code);
        if (response.isSuccessful()) {
            try {
                String body = response.body().string();
                if (logBody) {
                    Logger.log("HttpCallback", "body " + body);
                }

                ApiResponse apiResponse = ApiResponse.fromJson(body, dataClass);
                if (apiResponse.getErr() != 0) {
                    dispatchError(apiResponse.getErr(), apiResponse.getMsg());
                } else if (apiResponse.getData() == null || !apiResponse.getData().isSuccess()) {
                    dispatchError(apiResponse.getErr(), apiResponse.getMsg());
                } else {
                    final DataType data = (DataType) apiResponse.getData();
                    if (postToMain && !isMainThread()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onSuccess(data);
                            }
                        });
                    } else {
                        onSuccess(data);
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or parsing the body, including one thrown by
                // onSuccess when it runs on this thread, is reported as -98.
                e.printStackTrace();
                dispatchError(-98, "IOException " + e.toString());
            }
        } else {
            dispatchError(code, "Unexpected code " + response);
        }
        if (response != null) {
            // The response is closed after every branch, error or success, to release its
            // connection.
            response.close();
        }
    }

    /**
     * Receives the parsed data of a successful reply; by default it goes on to onSuccess().
     */
    public void onSuccess(DataType data) {
        // Subclasses that don't need the payload only implement the no-argument onSuccess.
        onSuccess();
    }

    public abstract void onSuccess();

    /**
     * Every error path in onResponse goes through here, so they all keep the same main-thread rule
     * as onFailure.
     */
    private void dispatchError(final int error, final String msg) {
        if (postToMain && !isMainThread()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onError(error, msg);
                }
            });
        } else {
            onError(error, msg);
        }
    }

    public abstract void onError(int error, final String msg);
}
