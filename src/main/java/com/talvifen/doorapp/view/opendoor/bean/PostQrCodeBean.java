package com.talvifen.doorapp.view.opendoor.bean;

/**
 * Request body for loading a saved visitor pass by its scene.
 */
public class PostQrCodeBean {

    /**
     * The scene returned in ResultBean's data.scene when the pass was saved.
     */
    private String scene;

    public void setScene(String scene) {
        this.scene = scene;
    }
}
