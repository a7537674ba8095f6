/*
 * Stand-in server endpoints of the door SDK's server (tx.service.example, brake_api): not the real service.
 * Installed by StandInServer; keeps its data in memory and answers from it. Doors, cards and firmware are
 * put in with the static methods below (what the real service's back office would hold); what the SDK posts
 * (pass logs, card states, open-time records, firmware versions) is kept and can be read back.
 */
package com.talvifen.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BrakeApi {

    private static final String USER_API = "/basedata_api/Basedata_Bj_App_User_Api/";
    private static final String FIRMWARE_PATH = "/brake_api/firmware/";

    private static final Map<String, Long> appUserIds = new LinkedHashMap<>();
    private static final Map<String, JsonArray> doors = new LinkedHashMap<>();
    private static final Map<String, JsonArray> rooms = new LinkedHashMap<>();
    private static final Map<String, JsonArray> blackLists = new LinkedHashMap<>();
    private static final Map<String, JsonArray> whiteLists = new LinkedHashMap<>();
    private static final Map<String, JsonObject> firmware = new LinkedHashMap<>();
    private static final Map<String, byte[]> firmwareFiles = new LinkedHashMap<>();

    /** What the SDK posted. */
    public static final List<JsonObject> passLogs = new ArrayList<>();
    public static final List<JsonObject> cardOperations = new ArrayList<>();
    public static final List<JsonObject> openTimeRecords = new ArrayList<>();
    public static final Map<String, String> firmwareVersions = new LinkedHashMap<>();

    static void install(StandInServer server) {
        server.route("/brake_api/Brake_Pass_Api/set_user_pass_list/", r -> {
            keep(passLogs, r.param("user_pass_list"));
            return flagged(new JsonObject());
        });
        server.route("/brake_api/Brake_Open_Time_Api/uploads/", r -> {
            keep(openTimeRecords, r.param("record_list"));
            JsonObject reply = new JsonObject();
            reply.addProperty("err", 0);
            reply.addProperty("msg", "ok");
            JsonObject data = new JsonObject();
            data.addProperty("flag", "Y");
            reply.add("data", data);
            return StandInServer.Reply.json(reply.toString());
        });
        server.route("/brake_api/Brake_Card_Api/get_black_and_white_list/", r -> {
            String user = r.param("outer_app_user_id");
            JsonObject data = new JsonObject();
            synchronized (BrakeApi.class) {
                data.add("black_list", copy(blackLists.get(user)));
                data.add("white_list", copy(whiteLists.get(user)));
            }
            return flagged(data);
        });
        server.route("/brake_api/Brake_Card_Api/clear_or_add_open_door_list/", r -> {
            keep(cardOperations, r.param("operate_list"));
            return flagged(new JsonObject());
        });
        server.route(USER_API + "get_app_user_can_open_door_list/", r -> {
            String user = r.param("outer_app_user_id");
            JsonObject data = new JsonObject();
            synchronized (BrakeApi.class) {
                data.add("door_list", copy(doors.get(user)));
                data.add("room_info", copy(rooms.get(user)));
            }
            return flagged(data);
        });
        server.route(USER_API + "get_app_user_id/", r -> {
            JsonObject data = new JsonObject();
            data.addProperty("app_user_id", appUserId(r.param("outer_app_user_id")));
            return flagged(data);
        });
        server.route(USER_API + "check_brake_firmware_version/", r -> {
            JsonArray list = new JsonArray();
            synchronized (BrakeApi.class) {
                for (JsonObject entry : firmware.values()) {
                    list.add(entry.deepCopy());
                }
            }
            JsonObject data = new JsonObject();
            data.add("version_info_list", list);
            return flagged(data);
        });
        server.route(USER_API + "set_brake_firmware_version/", r -> {
            synchronized (BrakeApi.class) {
                firmwareVersions.put(r.param("mac"), r.param("version"));
            }
            return flagged(new JsonObject());
        });
        server.route(FIRMWARE_PATH, r -> {
            byte[] file;
            synchronized (BrakeApi.class) {
                file = firmwareFiles.get(r.path.substring(FIRMWARE_PATH.length()));
            }
            return file == null ? StandInServer.Reply.status(404, "{}")
                    : StandInServer.Reply.bytes(file, "application/octet-stream");
        });
    }

    /** The server's numeric id of an outer user id: the number itself when it is one, else the next free id. */
    public static synchronized long appUserId(String outerAppUserId) {
        Long id = appUserIds.get(outerAppUserId);
        if (id == null) {
            id = outerAppUserId.matches("\\d{1,15}") ? Long.parseLong(outerAppUserId) : 100000L + appUserIds.size();
            appUserIds.put(outerAppUserId, id);
        }
        return id;
    }

    /** Lets the user open the door with this MAC; the version is the lock's firmware text, e.g. "V2.0.1". */
    public static synchronized void grantDoor(String outerAppUserId, String mac, String version, String province, String city, String project) {
        JsonObject door = new JsonObject();
        door.addProperty("mac", mac);
        door.addProperty("brake_type", "1");
        door.addProperty("open_time", "3");
        door.addProperty("wifi_rssi", "-90");
        door.addProperty("bluetooth_rssi", "-90");
        door.addProperty("version", version);
        door.addProperty("province", province);
        door.addProperty("city", city);
        door.addProperty("project", project);
        door.addProperty("ssid", "QD_" + mac);
        doors.computeIfAbsent(outerAppUserId, k -> new JsonArray()).add(door);
    }

    public static synchronized void addRoom(String outerAppUserId, long unitId, int passwordNum) {
        JsonObject room = new JsonObject();
        room.addProperty("project_group_build_unit_id", unitId);
        room.addProperty("password_num", passwordNum);
        rooms.computeIfAbsent(outerAppUserId, k -> new JsonArray()).add(room);
    }

    /** Puts a card on the user's white list (allowed) or black list (cancelled). */
    public static synchronized void listCard(String outerAppUserId, long cardNo, long updatedTime, boolean allowed) {
        JsonObject card = new JsonObject();
        card.addProperty("enc_card_no", cardNo);
        card.addProperty("updated_time", updatedTime);
        (allowed ? whiteLists : blackLists).computeIfAbsent(outerAppUserId, k -> new JsonArray()).add(card);
    }

    /** Offers a firmware file for a project (province + city + project of the doors); md5 is what the server claims. */
    public static synchronized void publishFirmware(String project, int versionCode, String version, byte[] file, String md5) {
        String name = project.hashCode() + "_" + versionCode + ".bin";
        JsonObject info = new JsonObject();
        info.addProperty("version_code", versionCode);
        info.addProperty("file_uri", "https://tx.service.example" + FIRMWARE_PATH + name);
        info.addProperty("md5sum", md5);
        info.addProperty("version", version);
        info.addProperty("file_size", file.length);
        info.addProperty("lowest_version_code", 0);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", firmware.size() + 1);
        entry.addProperty("project", project);
        entry.add("version_info", info);
        firmware.put(project, entry);
        firmwareFiles.put(name, file.clone());
    }

    public static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static void keep(List<JsonObject> into, String jsonArray) {
        JsonElement posted = JsonParser.parseString(jsonArray);
        synchronized (BrakeApi.class) {
            for (JsonElement e : posted.getAsJsonArray()) {
                into.add(e.getAsJsonObject());
            }
        }
    }

    private static JsonArray copy(JsonArray list) {
        return list == null ? new JsonArray() : list.deepCopy();
    }

    private static StandInServer.Reply flagged(JsonObject data) {
        data.addProperty("flag", "Y");
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("message", "ok");
        reply.add("data", data);
        return StandInServer.Reply.json(reply.toString());
    }
}
