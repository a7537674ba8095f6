/*
 * Stand-in for the ChinaUMS unified-pay SDK's request (com.chinaums.pppay.unify, not served by any registry):
 * the payment channel and the server-prepared payment data, as EbeiPlugins fills them.
 */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
