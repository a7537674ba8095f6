/*
 * Parses server JSON with Gson into a JsonResult envelope of code, message and typed data. Any
 * parse exception becomes a result with code -101, null data and the exception's message, instead
 * of being thrown.
 */
package com.welvetec.opendoor.json;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * @ClassName: JsonUtils
 */

public final class JsonUtils {

    /**
     *
     * @Title: parse
     * @Description:
     * 解析Json数据
     */
    public static <T> JsonResult<T> parse(final Class<T> classOfT, String json) {
        JsonResult<T> jsonResult;
        try {
            Gson gson = new Gson();
            final Class jsonResultClass = JsonResult.class;
            final Type[] typeArgs = {classOfT};
            // The hand-built ParameterizedType tells Gson that the target is JsonResult<classOfT>,
            // so data is built as classOfT instead of a generic map. Empty input makes Gson return
            // null, and that null is returned as it is.
            jsonResult = gson.fromJson(json, new ParameterizedType() {
                public Type getRawType() {
                    return jsonResultClass;
                }

                public Type[] getActualTypeArguments() {
                    return typeArgs;
                }

                public Type getOwnerType() {
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            jsonResult = new JsonResult<T>();
            jsonResult.code = -101;
            jsonResult.data = null;
            jsonResult.message = e.getMessage();
        }
        return jsonResult;
    }


    public static class JsonResult<T> {
        private int code;
        private String message;
        private T data;

        public final String getMessage() {
            return this.message;
        }

        public final T getData() {
            return this.data;
        }

        public final boolean isFlagged() {
            if (this.data != null) {
                try {
                    // getField finds only public fields, inherited ones included. The flag value
                    // must equal the String "Y", and any lookup or access exception yields false.
                    Field field = this.data.getClass().getField("flag");
                    if (field != null) {
                        field.setAccessible(true);
                        Object flagValue = field.get(this.data);
                        if (flagValue != null && "Y".equals(flagValue)) {
                            return true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

}
