package com.talvifen.doorapp.view.opendoor.bean;

/**
 * Response of saving a visitor pass: data.result is 1 on success and data.scene keys the saved
 * pass.
 */
public class ResultBean {

    private String status;
    private String message;
    private DataBean data;

    public String getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        /**
         * An int, so a missing result reads 0, which counts as failure since only 1 means success.
         */
        private int result;
        private String scene;

        public int getResult() {
            return result;
        }

        public String getScene() {
            return scene;
        }
    }
}
