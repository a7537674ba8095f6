/*
 * Nests the response as retData, then appPack, which holds version and packageUrl behind getters.
 * Either level is null when the response lacks it, so callers must check getRetData() and
 * getAppPack() before reading.
 */
package com.talvifen.doorapp.view.homepage.bean;

/**
 * 离线H5包最新版本信息（platform-api/app/byAppId/{h5Code}）
 */
public class UpdateBean {

    private RetData retData;

    public RetData getRetData() {
        return retData;
    }

    public static class RetData {
        private AppPack appPack;

        public AppPack getAppPack() {
            return appPack;
        }
    }

    public static class AppPack {
        private String version;
        private String packageUrl;

        public String getVersion() {
            return version;
        }

        public String getPackageUrl() {
            return packageUrl;
        }
    }
}
