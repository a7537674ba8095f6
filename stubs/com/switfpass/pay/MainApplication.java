/*
 * Stand-in for the SwiftPass pay SDK's constants (com.switfpass.pay, not served by any registry).
 */
package com.switfpass.pay;

public class MainApplication {
    /** Trade type of a WeChat in-app payment. */
    public static String WX_APP_TYPE = "pay.weixin.app";
}
