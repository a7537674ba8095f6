/*
 * Holds shared timeouts in milliseconds, for example 30 * 1000 = 30 s to connect, and the server
 * base URL picked from a fixed set of hosts, with API as the default.
 */
package com.welvetec.opendoor;

public class BaseRequest {
    public static int connectTimeout = 30 * 1000;
    public static int readTimeout = 10 * 1000;
    public static int operationTimeout = 5 * 60 * 1000;


    public enum Host {
        API("https://tx.service.example"),
        DEV("http://192.168.56.101:8000/"),
        QA("https://qatx.service.example");
        private String url;

        Host(String url) {
            this.url = url;
        }

        public final String getUrl() {
            return url;
        }
    }

    /**
     * 域名地址
     */
    protected static Host host = Host.API;


}
