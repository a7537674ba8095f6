/*
 * Wraps a JSON reply holding an error code, a message, log text and a typed data payload. Gson
 * builds it using a generic type put together at runtime, so the data field is parsed as the given
 * class.
 */
package com.welvetec.http;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型的数据对象必须继承自 {@link ResponseData}
 */
public class ApiResponse<T extends ResponseData> {

    private int err;
    private String msg;
    private String log;
    private T     data;

    /**
     * Any exception from Gson, such as malformed JSON, is caught and replaced by an empty response
     * whose err is -97, so callers read that code instead of handling an exception.
     */
    public static ApiResponse fromJson(String json, final Class dataClass) {
        try {
            Gson gson = new Gson();
            Type type = type(ApiResponse.class, dataClass);
            return gson.fromJson(json, type);
        } catch (Exception e) {
            ApiResponse apiResponse = new ApiResponse();
            apiResponse.err = -97;
            return apiResponse;
        }
    }

    /**
     * Builds a ParameterizedType such as ApiResponse<SomeData> from a raw class and its arguments,
     * which Gson needs to fill data with that class; the owner type is null because the raw class
     * is top-level.
     */
    static ParameterizedType type(final Class raw, final Type... args) {
        return new ParameterizedType() {
            @Override
            public Type getRawType() {
                return raw;
            }

            @Override
            public Type[] getActualTypeArguments() {
                return args;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLog() {
        return log;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
