/*
 * Stand-in server endpoints of the app's own server (portal.example, server.example, files.example, update.example, cms.vendor.example): not the real service.
 * Installed by StandInServer; keeps its data in memory and answers from it: member accounts (passwords kept as MD5),
 * tokens, SMS codes, houses, door devices, visitor passes, light apps, H5 packages, push bindings, uploaded files and
 * the logs the app posts. reset() puts back the small seed data set below; the static accessors let tests read what
 * the app sent.
 */
package com.talvifen.stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.talvifen.stub.server.StandInServer.Reply;
import com.talvifen.stub.server.StandInServer.Request;

public class PortalApi {

    public static final String COMMUNITY = "/community/";
    /** Where the stand-in serves stored files (pictures, QR codes, app zips, uploads). */
    public static final String FILES_URL = "https://files.example/files/";
    static final String SERVLET = "/filemanager/FileUploadAndDownloadServlet";

    /** A member account. */
    public static class Account {
        public String memberId;
        public String mobile;
        public String passwordMd5;
        public String nickname = "";
        public String fullName = "";
        public String avatar = "";
        public String projectId = "";
        public String projectName = "";
        public String openid;
        public JsonArray owners = new JsonArray();
        public List<String> deviceIds = new ArrayList<>();
        public JsonArray houses = new JsonArray();
    }

    private static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** token → mobile of the member */
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final List<String> expiredTokens = new ArrayList<>();
    private static final Map<String, String> smsCodes = new LinkedHashMap<>();
    private static final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private static final Map<String, JsonObject> passes = new LinkedHashMap<>();
    private static final List<String> visitReasons = new ArrayList<>();
    private static final JsonArray apps = new JsonArray();
    private static final Map<String, JsonObject> h5Packages = new LinkedHashMap<>();
    private static final JsonArray slides = new JsonArray();
    /** push device token → last binding message the app sent */
    private static final Map<String, JsonObject> pushBindings = new LinkedHashMap<>();
    private static final List<JsonObject> openDoorLogs = new ArrayList<>();
    private static final List<String> startLogs = new ArrayList<>();
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static final Map<String, String> fileNames = new LinkedHashMap<>();
    private static final Map<String, Long> fileSizes = new LinkedHashMap<>();
    private static final JsonObject appVersion = new JsonObject();
    private static int nextId;

    static void install(StandInServer server) {
        reset();
        route(server, "wechatInfo/appStartAddLog/", PortalApi::appStartAddLog);
        route(server, "tboMemberInfo/loginMember", PortalApi::login);
        route(server, "tboMemberInfo/registerMember", PortalApi::register);
        route(server, "tboMemberInfo/changPwd", PortalApi::changePassword);
        route(server, "tboMemberInfo/changPwdByCode", PortalApi::changePasswordByCode);
        route(server, "ownerAuthInfo/getSmsCode", PortalApi::smsCode);
        route(server, "tboMemberInfo/editTboMemberInfo", PortalApi::editMember);
        route(server, "wechatInfo/appBindingMemberByPhone", PortalApi::bindWechat);
        route(server, "wechatInfo/appLogin", PortalApi::wechatLogin);
        route(server, "gbSlideInfo/getListByMap", PortalApi::slides);
        route(server, "companyConfig/getCompanyConfig", r -> ok(companyConfig()));
        route(server, "platform/user/info", PortalApi::userInfo);
        route(server, "platform/app/list", PortalApi::appList);
        route(server, "ownerAuthInfo/findBuildLocation/", PortalApi::buildLocation);
        route(server, "accessDevice/getDeviceCard", PortalApi::deviceCard);
        route(server, "accessDevice/getPassDetailForBluetooth", PortalApi::passDetail);
        route(server, "accessDevice/saveLogForNuopudun", PortalApi::openDoorLog);
        route(server, "crmVisitPass/saveCrmVisitPassForBluetooth", PortalApi::savePass);
        route(server, "crmVisitPass/getVisitors", PortalApi::visitors);
        route(server, "crmVisitPass/getCrmVisitPassDetailForBluetooth", PortalApi::passInfo);
        route(server, "tsDictDetail/getListByMap", PortalApi::dictionary);
        server.route("/MQTTProxy/redis_Redis_device.do", PortalApi::pushBinding);
        server.route("/platform-api/app/byAppId/", PortalApi::h5PackageInfo);
        server.route("/package/", PortalApi::h5Package);
        server.route("/ios/app/versionInfo.txt", PortalApi::versionInfo);
        server.route("/appmanage/appman/check", PortalApi::versionCheck);
        server.route("/apk/", PortalApi::apk);
        server.route(SERVLET, PortalApi::fileServlet);
        server.route("/files/", PortalApi::file);
    }

    private static void route(StandInServer server, String path, StandInServer.Handler handler) {
        server.route(COMMUNITY + path, request -> {
            synchronized (PortalApi.class) {
                return handler.handle(request);
            }
        });
    }

    /** Puts back the seed data: two members, their houses and doors, two light apps, two H5 packages. */
    public static synchronized void reset() {
        accounts.clear();
        tokens.clear();
        expiredTokens.clear();
        smsCodes.clear();
        devices.clear();
        passes.clear();
        visitReasons.clear();
        h5Packages.clear();
        pushBindings.clear();
        openDoorLogs.clear();
        startLogs.clear();
        files.clear();
        fileNames.clear();
        fileSizes.clear();
        nextId = 2000;
        while (apps.size() > 0) apps.remove(0);
        while (slides.size() > 0) slides.remove(0);

        addDevice("D-01", "lope", "C8:FD:19:00:00:01", "0102030405060708", "1栋单元门");
        addDevice("D-02", "lingling", "C8:FD:19:00:00:02", "1112131415161718", "地下车库");

        Account lin = addAccount("1001", "13800000001", "123456", "小林", "林晓");
        lin.projectId = "P-1";
        lin.projectName = "滨江花园";
        lin.avatar = FILES_URL + "avatar-1001.png";
        JsonObject owner = new JsonObject();
        owner.addProperty("ownerinfoId", "O-1");
        owner.addProperty("ownerName", "林晓");
        owner.addProperty("ownerPhone", "13800000001");
        owner.addProperty("ownerAddress", "滨江花园1栋101");
        lin.owners.add(owner);
        lin.houses.add(house("H-101", "O-1", "滨江花园1栋101", "林晓", true));
        lin.deviceIds.add("D-01");
        lin.deviceIds.add("D-02");
        Account chen = addAccount("1002", "13800000002", "654321", "阿陈", "陈明");
        chen.projectId = "P-1";
        chen.projectName = "滨江花园";
        chen.deviceIds.add("D-01");

        visitReasons.add("探亲访友");
        visitReasons.add("快递外卖");
        visitReasons.add("家政服务");

        addApp("A-1", "物业缴费", "0", "https://portal.example/community/h5/pay/index.html", "1.0.0", "G-1", "生活服务");
        addApp("A-2", "社区公告", "1", FILES_URL + "apps/A-2.zip", "1.2.0", "G-1", "生活服务");
        h5Package("10041", "1.0.1");
        h5Package("10050", "1.0.3");

        JsonObject slide = new JsonObject();
        slide.addProperty("gmId", "GM-1");
        slide.addProperty("projectId", "P-1");
        slide.addProperty("recommendType", "ad_startPage");
        slide.addProperty("picture", FILES_URL + "ad-start.png");
        slides.add(slide);
        putFile("ad-start.png", png(0xff3f7fbf));
        putFile("avatar-1001.png", png(0xff8fbf3f));

        appVersion.addProperty("version", "2.0.0");
        appVersion.addProperty("versionCode", "200");
        appVersion.addProperty("url", "https://update.example/apk/doorapp-2.0.0.apk");
        appVersion.addProperty("updateDesc", "修复已知问题");
    }

    // ---------------------------------------------------------------- data the back office holds

    public static synchronized Account addAccount(String memberId, String mobile, String password, String nickname,
                                                  String fullName) {
        Account account = new Account();
        account.memberId = memberId;
        account.mobile = mobile;
        account.passwordMd5 = password == null ? null : md5(password);
        account.nickname = nickname;
        account.fullName = fullName;
        accounts.put(mobile, account);
        return account;
    }

    public static synchronized Account account(String mobile) {
        return accounts.get(mobile);
    }

    public static synchronized void addDevice(String deviceId, String vendor, String mac, String key, String address) {
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", deviceId);
        device.addProperty("deviceVendor", vendor);
        device.addProperty("mac", mac);
        device.addProperty("key", key);
        device.addProperty("address", address);
        devices.put(deviceId, device);
    }

    public static synchronized void addApp(String appId, String name, String type, String url, String version,
                                           String groupId, String groupName) {
        JsonObject app = new JsonObject();
        app.addProperty("appId", appId);
        app.addProperty("appName", name);
        app.addProperty("appLogo", FILES_URL + "logo-" + appId + ".png");
        app.addProperty("appUrl", url);
        app.addProperty("appType", type);
        app.addProperty("appDesc", name);
        app.addProperty("companyName", "滨江物业");
        app.addProperty("version", version);
        app.addProperty("updateTime", "2024-05-01 09:00:00");
        app.addProperty("groupId", groupId);
        app.addProperty("groupName", groupName);
        apps.add(app);
        putFile("logo-" + appId + ".png", png(0xffbf7f3f));
    }

    /** Publishes an H5 package version; its zip (top folder = app id, holding index.html) is built on download. */
    public static synchronized void h5Package(String appId, String version) {
        JsonObject pack = new JsonObject();
        pack.addProperty("version", version);
        pack.addProperty("packageUrl", "https://update.example/package/" + appId + ".zip?version=" + version);
        h5Packages.put(appId, pack);
    }

    /** Makes a token stale: the server then answers with token_code. */
    public static synchronized void expireToken(String token) {
        expiredTokens.add(token);
    }

    public static synchronized String smsCodeSentTo(String mobile) {
        return smsCodes.get(mobile);
    }

    public static synchronized JsonObject pushBinding(String deviceToken) {
        return pushBindings.get(deviceToken);
    }

    public static synchronized List<JsonObject> openDoorLogs() {
        return new ArrayList<>(openDoorLogs);
    }

    public static synchronized List<String> startLogs() {
        return new ArrayList<>(startLogs);
    }

    public static synchronized List<JsonObject> passes() {
        return new ArrayList<>(passes.values());
    }

    public static synchronized byte[] uploadedFile(String fileId) {
        return fileSizes.containsKey(fileId) && files.get(fileId).length == fileSizes.get(fileId) ? files.get(fileId) : null;
    }

    public static synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    // ---------------------------------------------------------------- members

    private static Reply login(Request r) {
        JsonObject body = json(r);
        Account account = accounts.get(str(body, "username"));
        if (account == null || account.passwordMd5 == null || !account.passwordMd5.equalsIgnoreCase(str(body, "password"))) {
            return fail("500", "用户名或密码错误");
        }
        return ok(memberData(account, newToken(account)));
    }

    private static Reply smsCode(Request r) {
        String mobile = str(json(r), "mobiles");
        if (!mobile.matches("1\\d{10}")) {
            return fail("500", "手机号码格式不正确");
        }
        String code = String.format("%06d", new Random().nextInt(1000000));
        smsCodes.put(mobile, code);
        return ok(null, "验证码已发送");
    }

    private static boolean codeMatches(String mobile, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(mobile));
    }

    private static Reply register(Request r) {
        JsonObject body = json(r);
        String mobile = first(body, "mobile", "username", "mobiles");
        if (!codeMatches(mobile, str(body, "code"))) {
            return fail("500", "验证码错误");
        }
        if (accounts.containsKey(mobile)) {
            return fail("500", "该手机号已注册");
        }
        smsCodes.remove(mobile);
        Account account = addAccount(String.valueOf(nextId++), mobile, null, "", "");
        String password = str(body, "password");
        if (!password.isEmpty()) {
            account.passwordMd5 = password;
        }
        return ok(memberData(account, newToken(account)), "注册成功");
    }

    private static Reply bindWechat(Request r) {
        JsonObject body = json(r);
        String mobile = first(body, "mobile", "username", "mobiles");
        String openid = first(body, "wechatId", "openid");
        if (!codeMatches(mobile, str(body, "code"))) {
            return fail("500", "验证码错误");
        }
        if (openid.isEmpty()) {
            return fail("500", "缺少微信用户");
        }
        smsCodes.remove(mobile);
        Account account = accounts.get(mobile);
        if (account == null) {
            account = addAccount(String.valueOf(nextId++), mobile, null, "", "");
        }
        account.openid = openid;
        return ok(memberData(account, newToken(account)), "绑定成功");
    }

    /** The WeChat code stands for the WeChat user: openid = "openid-" + code. */
    private static Reply wechatLogin(Request r) {
        String openid = "openid-" + str(json(r), "code");
        for (Account account : accounts.values()) {
            if (openid.equals(account.openid)) {
                return ok(memberData(account, newToken(account)), "登录成功");
            }
        }
        // not bound yet: the WeChat user's id stands as member id until a phone number is bound
        JsonObject data = new JsonObject();
        data.addProperty("memberId", openid);
        data.addProperty("isBind", "0");
        return ok(data, "微信未绑定手机号");
    }

    private static Reply changePassword(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject body = json(r);
        if (!account.memberId.equals(str(body, "memberId"))) {
            return fail("500", "用户不存在");
        }
        if (account.passwordMd5 == null || !account.passwordMd5.equalsIgnoreCase(str(body, "oldPassword"))) {
            return fail("500", "原密码错误");
        }
        account.passwordMd5 = str(body, "newPassword");
        return ok(null, "修改成功");
    }

    private static Reply changePasswordByCode(Request r) {
        JsonObject body = json(r);
        String mobile = str(body, "mobile");
        Account account = accounts.get(mobile);
        if (account == null) {
            return fail("500", "该手机号未注册");
        }
        if (!codeMatches(mobile, str(body, "code"))) {
            return fail("500", "验证码错误");
        }
        smsCodes.remove(mobile);
        account.passwordMd5 = str(body, "newPassword");
        return ok(null, "修改成功");
    }

    private static Reply editMember(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject body = json(r);
        if (!account.memberId.equals(str(body, "memberId"))) {
            return fail("500", "用户不存在");
        }
        account.nickname = str(body, "nickname");
        account.fullName = str(body, "fullName");
        if (!str(body, "password").isEmpty()) {
            account.passwordMd5 = str(body, "password");
        }
        return ok(null, "保存成功");
    }

    private static Reply userInfo(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        return ok(memberData(account, r.headers.get("token")));
    }

    private static Reply appStartAddLog(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        String memberId = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!account.memberId.equals(memberId)) {
            return fail("500", "用户不存在");
        }
        startLogs.add(memberId + " " + now());
        return ok(null);
    }

    // ---------------------------------------------------------------- houses, doors, passes

    private static Reply buildLocation(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject data = new JsonObject();
        data.add("authBuildings", account.houses);
        return ok(data);
    }

    private static Reply passDetail(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonArray list = new JsonArray();
        for (String id : account.deviceIds) {
            if (devices.containsKey(id)) list.add(devices.get(id));
        }
        JsonObject data = new JsonObject();
        data.add("devices", list);
        data.addProperty("msg", list.size() == 0 ? "没有可用的门禁" : "ok");
        return ok(data);
    }

    private static Reply deviceCard(Request r) throws Exception {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        String name = "card/" + account.memberId + ".png";
        putFile(name, qr("card:" + account.memberId + ":" + str(json(r), "projectId")));
        JsonObject card = new JsonObject();
        card.addProperty("code_path", FILES_URL + name);
        JsonObject data = new JsonObject();
        data.add("card", card);
        return ok(data);
    }

    private static Reply openDoorLog(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject notice = JsonParser.parseString(r.param("noticeMsg")).getAsJsonObject();
        openDoorLogs.add(notice.getAsJsonObject("msg"));
        return ok(null);
    }

    private static Reply savePass(Request r) throws Exception {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject body = json(r);
        JsonObject result = new JsonObject();
        if (str(body, "visitor").isEmpty() || str(body, "telephone").isEmpty() || str(body, "availDate").isEmpty()) {
            result.addProperty("result", 0);
            JsonObject reply = status("500", "访客信息不完整");
            reply.add("data", result);
            return Reply.json(reply.toString());
        }
        String scene = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JsonObject pass = new JsonObject();
        pass.addProperty("visitId", String.valueOf(nextId++));
        pass.addProperty("scene", scene);
        pass.addProperty("ownerId", str(body, "ownerId"));
        pass.addProperty("ownerName", account.fullName);
        pass.addProperty("ownerTel", account.mobile);
        pass.addProperty("location", str(body, "address"));
        pass.addProperty("houseinfoId", str(body, "houseinfoId"));
        pass.addProperty("visitor", str(body, "visitor"));
        pass.addProperty("telephone", str(body, "telephone"));
        pass.addProperty("visitReason", str(body, "visitReason"));
        pass.addProperty("availNumber", parseInt(str(body, "availNumber")));
        pass.addProperty("leaveNumber", parseInt(str(body, "availNumber")));
        pass.addProperty("availDate", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(body, "availDate")).getTime()));
        pass.addProperty("createDate", now());
        pass.addProperty("devicePwds", String.format("%06d", new Random().nextInt(1000000)));
        pass.addProperty("codePath", FILES_URL + "pass/" + scene + ".png");
        putFile("pass/" + scene + ".png", qr("pass:" + scene));
        passes.put(scene, pass);
        result.addProperty("result", 1);
        result.addProperty("scene", scene);
        return ok(result);
    }

    private static Reply visitors(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        String ownerId = str(json(r), "ownerId");
        JsonArray list = new JsonArray();
        List<JsonObject> all = new ArrayList<>(passes.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            if (ownerId.isEmpty() || ownerId.equals(str(all.get(i), "ownerId"))) {
                // The record list reads availDate as a date text; the pass detail keeps milliseconds.
                JsonObject row = all.get(i).deepCopy();
                row.addProperty("availDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(Long.parseLong(str(row, "availDate")))));
                list.add(row);
            }
        }
        return ok(list);
    }

    private static Reply passInfo(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject pass = passes.get(str(json(r), "scene"));
        return pass == null ? fail("404", "通行证不存在") : ok(pass);
    }

    private static Reply dictionary(Request r) {
        JsonArray list = new JsonArray();
        if ("visitReason".equals(r.param("dictCode"))) {
            for (String reason : visitReasons) {
                JsonObject item = new JsonObject();
                item.addProperty("detail_name", reason);
                list.add(item);
            }
        }
        return ok(list);
    }

    // ---------------------------------------------------------------- apps, packages, versions, push

    private static Reply appList(Request r) {
        Account account = member(r);
        if (account == null) return tokenReply(r);
        JsonObject reply = status("200", "成功");
        reply.add("retData", apps);
        return Reply.json(reply.toString());
    }

    private static Reply slides(Request r) {
        JsonObject body = json(r);
        JsonArray list = new JsonArray();
        for (JsonElement slide : slides) {
            JsonObject s = slide.getAsJsonObject();
            if (str(s, "projectId").equals(str(body, "projectId")) && str(s, "recommendType").equals(str(body, "recommendType"))) {
                list.add(s);
            }
        }
        return ok(list);
    }

    private static JsonObject companyConfig() {
        JsonObject data = new JsonObject();
        data.addProperty("companyIds", "354");
        data.addProperty("companyName", "滨江物业");
        return data;
    }

    private static synchronized Reply h5PackageInfo(Request r) {
        JsonObject pack = h5Packages.get(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (pack == null) {
            return Reply.status(404, fail("404", "应用不存在").toString());
        }
        JsonObject retData = new JsonObject();
        retData.add("appPack", pack);
        JsonObject reply = status("200", "成功");
        reply.add("retData", retData);
        return Reply.json(reply.toString());
    }

    /** /package/<appId>.zip: a zip whose top folder is the app id, holding index.html. */
    private static synchronized Reply h5Package(Request r) throws Exception {
        String name = r.path.substring(r.path.lastIndexOf('/') + 1);
        String appId = name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name;
        JsonObject pack = h5Packages.get(appId);
        if (pack == null) {
            return Reply.status(404, "");
        }
        return Reply.bytes(zip(appId, str(pack, "version")), "application/zip");
    }

    private static synchronized Reply versionInfo(Request r) {
        JsonObject info = new JsonObject();
        info.addProperty("appVersion", str(appVersion, "versionCode"));
        info.addProperty("appUrl", str(appVersion, "url"));
        info.addProperty("appVersionName", str(appVersion, "version"));
        return Reply.json(info.toString());
    }

    private static synchronized Reply versionCheck(Request r) {
        JsonObject data = new JsonObject();
        boolean newer = compareVersion(str(appVersion, "version"), r.param("version") == null ? "" : r.param("version")) > 0;
        data.addProperty("hasNewVersion", newer);
        if (newer) {
            data.add("1", appVersion);
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return Reply.json(reply.toString());
    }

    /** The published app package (a zip standing for the apk), at the url the version check gives. */
    private static synchronized Reply apk(Request r) throws Exception {
        if (!str(appVersion, "url").endsWith(r.path)) {
            return Reply.status(404, "");
        }
        return Reply.bytes(zip("doorapp", str(appVersion, "version")), "application/vnd.android.package-archive");
    }

    private static synchronized Reply pushBinding(Request r) {
        String message = r.param("message");
        if (message == null) {
            return fail("500", "缺少参数");
        }
        JsonObject binding = JsonParser.parseString(message).getAsJsonObject();
        if (str(binding, "deviceid").isEmpty()) {
            return fail("500", "缺少设备号");
        }
        pushBindings.put(str(binding, "deviceid"), binding);
        return ok(null, "1".equals(str(binding, "bind")) ? "绑定成功" : "解绑成功");
    }

    // ---------------------------------------------------------------- files

    /** GET with header type 2: the web path of a file id; POST with type 1: one chunk of a resumable upload. */
    private static synchronized Reply fileServlet(Request r) {
        String fileId = r.headers.get("fileid");
        if ("2".equals(r.headers.get("type"))) {
            if (fileId == null || uploadedFile(fileId) == null) {
                return Reply.status(404, "");
            }
            return xml("FileWebPathResult", "<fileWebPath>" + FILES_URL + fileId + "/" + fileNames.get(fileId) + "</fileWebPath>");
        }
        long range;
        long total;
        try {
            range = Long.parseLong(r.headers.get("range"));
            total = Long.parseLong(r.headers.get("totalsize"));
        } catch (Exception e) {
            return uploadResult("1", "参数错误");
        }
        if (fileId == null || fileId.isEmpty() || r.headers.get("filename") == null) {
            return uploadResult("1", "参数错误");
        }
        byte[] have = files.get(fileId);
        if (have != null && fileSizes.containsKey(fileId) && have.length == fileSizes.get(fileId)) {
            return uploadResult("2", "文件已存在");
        }
        if (have == null) {
            have = new byte[0];
        }
        if (range != have.length || range + r.body.length > total) {
            return uploadResult("4", "文件不完整");
        }
        byte[] joined = new byte[have.length + r.body.length];
        System.arraycopy(have, 0, joined, 0, have.length);
        System.arraycopy(r.body, 0, joined, have.length, r.body.length);
        files.put(fileId, joined);
        fileNames.put(fileId, r.headers.get("filename"));
        fileSizes.put(fileId, total);
        return uploadResult("0", "成功");
    }

    private static synchronized Reply file(Request r) {
        String name = r.path.substring("/files/".length());
        if (name.startsWith("apps/") && name.endsWith(".zip")) {
            String appId = name.substring(5, name.length() - 4);
            for (JsonElement app : apps) {
                if (appId.equals(str(app.getAsJsonObject(), "appId"))) {
                    try {
                        return Reply.bytes(zip(appId, str(app.getAsJsonObject(), "version")), "application/zip");
                    } catch (Exception e) {
                        return Reply.status(500, "");
                    }
                }
            }
        }
        byte[] data = files.get(name);
        if (data == null && name.contains("/")) {
            String fileId = name.substring(0, name.indexOf('/'));
            data = name.substring(fileId.length() + 1).equals(fileNames.get(fileId)) ? uploadedFile(fileId) : null;
        }
        if (data == null) {
            return Reply.status(404, "");
        }
        return Reply.bytes(data, name.endsWith(".png") ? "image/png" : "application/octet-stream");
    }

    private static Reply uploadResult(String code, String message) {
        return xml("UploadResult", "<resultCode>" + code + "</resultCode><message>" + message + "</message>");
    }

    private static Reply xml(String root, String content) {
        return Reply.bytes(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">" + content + "</" + root + ">")
                .getBytes(StandardCharsets.UTF_8), "text/xml;charset=utf-8");
    }

    // ---------------------------------------------------------------- helpers

    private static String newToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account.mobile);
        return token;
    }

    /** The member the request's token header belongs to, or null when it is missing, unknown or stale. */
    private static Account member(Request r) {
        String token = r.headers.get("token");
        if (token == null || expiredTokens.contains(token)) {
            return null;
        }
        String mobile = tokens.get(token);
        return mobile == null ? null : accounts.get(mobile);
    }

    /** A stale token gets a body with token_code; a missing or unknown one gets HTTP 401. */
    private static Reply tokenReply(Request r) {
        String token = r.headers.get("token");
        if (token != null && expiredTokens.contains(token)) {
            JsonObject reply = status("401", "登录已过期");
            reply.addProperty("token_code", "401");
            return Reply.json(reply.toString());
        }
        return Reply.status(401, "{\"error\":\"unauthorized\",\"error_description\":\"未登录或登录已失效\"}");
    }

    private static JsonObject memberData(Account account, String token) {
        JsonObject data = new JsonObject();
        data.addProperty("memberId", account.memberId);
        data.addProperty("userAccount", account.mobile);
        data.addProperty("token", token);
        data.addProperty("nickname", account.nickname);
        data.addProperty("fullName", account.fullName);
        data.addProperty("adapterAccount", account.mobile);
        data.addProperty("isBind", account.openid == null ? "0" : "1");
        data.addProperty("userAvatar", account.avatar);
        data.addProperty("projectId", account.projectId);
        data.addProperty("projectName", account.projectName);
        data.add("ownerInfos", account.owners);
        return data;
    }

    private static JsonObject house(String houseId, String ownerId, String address, String contact, boolean isDefault) {
        JsonObject house = new JsonObject();
        house.addProperty("houseId", houseId);
        house.addProperty("ownerId", ownerId);
        house.addProperty("address", address);
        house.addProperty("contactName", contact);
        house.addProperty("authType", "1");
        house.addProperty("isDefault", isDefault ? "1" : "0");
        return house;
    }

    private static JsonObject status(String status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static Reply ok(JsonElement data) {
        return ok(data, "成功");
    }

    private static Reply ok(JsonElement data, String message) {
        JsonObject reply = status("200", message);
        if (data != null) {
            reply.add("data", data);
        }
        return Reply.json(reply.toString());
    }

    private static Reply fail(String status, String message) {
        return Reply.json(status(status, message).toString());
    }

    private static JsonObject json(Request r) {
        try {
            JsonElement element = JsonParser.parseString(r.text());
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return new Gson().toJsonTree(r.params).getAsJsonObject();
    }

    private static String str(JsonObject object, String key) {
        JsonElement e = object == null ? null : object.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String first(JsonObject object, String... keys) {
        for (String key : keys) {
            if (!str(object, key).isEmpty()) return str(object, key);
        }
        return "";
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? parseInt(x[i]) : 0) - (i < y.length ? parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** The container's bridge scripts, loaded by every H5 page as the bundled home does. */
    private static final String BRIDGE = "<script src=\"ebeiapp://cordova.js\"></script><script src=\"ebeiapp://cordova_plugins.js\"></script>"
            + "<script src=\"ebeiapp://sqliteplugin.js\"></script><script src=\"ebeiapp://ebeiplugins.js\"></script>";

    private static byte[] zip(String appId, String version) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(appId + "/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry(appId + "/index.html"));
            zip.write(("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + appId + "</title>" + BRIDGE + "</head><body><h1>"
                    + appId + " " + version + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static byte[] png(int argb) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, argb);
            }
        }
        return encode(image);
    }

    private static byte[] qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
