package com.welvetec.http;

/**
 * The data part of a statistics-server reply; "Y" in flag marks success, as in the SDK's other
 * server replies.
 */
public class ResponseData {
    public String flag;

    public boolean isSuccess() {
        // The check is case-sensitive: a null flag or "y" counts as failure.
        return "Y".equals(flag);
    }
}
