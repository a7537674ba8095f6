/*
 * Stand-in server endpoints of the app's own server (portal.example, server.example, files.example, update.example, cms.vendor.example): not the real service.
 * Installed by StandInServer; keeps its data in memory and answers from it.
 */
package com.talvifen.stub.server;

public class PortalApi {

    static void install(StandInServer server) {
    }
}
