/*
 * Stand-in server endpoints of the door SDK's server (tx.service.example, brake_api): not the real service.
 * Installed by StandInServer; keeps its data in memory and answers from it.
 */
package com.talvifen.stub.server;

public class BrakeApi {

    static void install(StandInServer server) {
    }
}
