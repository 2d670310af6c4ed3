package com.fenlanor.platform;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenlanor.mclient.others.UrlConfig;
import com.fenlanor.mclient.utils.RSAUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Stand-in for the community platform (the backend that UrlConfig addresses), which can't be had
 * here: a small in-memory HTTP server on a loopback port. It answers each endpoint that
 * ZghlMClientHelper calls with the envelope {code,msg,data}, computed from what it was sent and what
 * it holds, seeded from platform-data.json beside it. The first segment of a path names the
 * environment (pre, dev, open, ad ...); all environments share one set of data.
 * <p>
 * start() points the client's settings at it: fenlanor.platform.url and fenlanor.rsa.public_key.
 */
public class PlatformServer {

    public static final String API = "/api/v1";
    static final int OK = 200;
    static final int BAD_REQUEST = 4000;
    /** Wrong app id or secret; not 1086/1087, which the client answers by authorizing again. */
    static final int CLIENT_INVALID = 4001;
    static final int FORBIDDEN = 4003;
    static final int NOT_FOUND = 4004;
    static final int LOGIN_EXPIRED = 1006;
    static final int REFRESH_INVALID = 1007;
    static final int OAUTH_EXPIRED = 1086;
    static final String FIXED_CODE = "1234";
    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30 * 24 * 3600;
    private static final long OAUTH_SECONDS = 7200;

    private final HttpServer http;
    private final KeyPair keyPair;
    private final JSONObject data;
    private final String url;
    private final SecureRandom random = new SecureRandom();
    private String mqttUrl = "tcp://127.0.0.1:1883";

    /** oauth token -> expiry (s) */
    private final Map<String, Long> oauthTokens = new HashMap<>();
    /** access token -> session {uid, expire, oauth} */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** refresh token -> session {uid, expire, oauth} */
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    /** ad token -> uid */
    private final Map<String, String> adTokens = new HashMap<>();
    /** phone -> login code sent by SMS */
    private final Map<String, String> loginCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> uploadTokens = new HashSet<>();
    private final List<JSONObject> sentSms = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private int serial = 1;

    private PlatformServer() throws Exception {
        try (InputStream in = PlatformServer.class.getResourceAsStream("platform-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // A fresh RSA key pair for each server: start() publishes its public half, so app
        // credentials that a client encrypts can be decrypted only by this instance.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "platform-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        JSONObject release = data.getJSONObject("release");
        // The release file is random bytes of the declared size, not a real package, so a download
        // can be checked only by its length or against getFile.
        byte[] apk = new byte[release.getIntValue("size")];
        random.nextBytes(apk);
        files.put(release.getString("file"), apk);
        for (Object user : data.getJSONArray("users")) {
            ((JSONObject) user).put("faces", new JSONArray());
            ((JSONObject) user).put("read_notices", new JSONArray());
            ((JSONObject) user).put("deleted_notices", new JSONArray());
        }
        for (String table : new String[]{"authorizations", "key_records", "door_records"}) {
            data.put(table, new JSONArray());
        }
    }

    /**
     * Starts a new server with fresh data and points the client's settings at it.
     */
    public static PlatformServer start() throws Exception {
        PlatformServer server = new PlatformServer();
        server.http.start();
        // System properties are global to the JVM, so with two servers started in one process the
        // client follows whichever started last.
        System.setProperty(UrlConfig.PLATFORM_URL_SETTING, server.url);
        System.setProperty(RSAUtils.PUBLIC_KEY_SETTING, Base64.getEncoder().encodeToString(server.keyPair.getPublic().getEncoded()));
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public String getUrl() {
        return url;
    }

    /**
     * The broker that login hands out in the mqtt info.
     */
    public void setMqttUrl(String mqttUrl) {
        this.mqttUrl = mqttUrl;
    }

    /**
     * The login code last sent by SMS to this phone (the stand-in has no SMS gateway).
     */
    public synchronized String getSentLoginCode(String phone) {
        return loginCodes.get(phone);
    }

    public synchronized List<JSONObject> getSentSms() {
        return new ArrayList<>(sentSms);
    }

    public synchronized List<JSONObject> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized byte[] getFile(String name) {
        return files.get(name);
    }

    /** Every login token expires, as when an hour has passed. */
    public synchronized void expireLoginTokens() {
        // With expire at 0 the check in user() fails every later call with LOGIN_EXPIRED, while
        // refresh tokens and ad tokens, kept in their own maps, go on working.
        for (JSONObject session : sessions.values()) {
            session.put("expire", 0L);
        }
    }

    /** Every refresh token is revoked, as when the account signs out everywhere. */
    public synchronized void revokeRefreshTokens() {
        refreshTokens.clear();
    }

    /** Every app token expires, as when two hours have passed. */
    public synchronized void expireAppTokens() {
        // The tokens stay in the map, so user() answers OAUTH_EXPIRED for sessions an app opened,
        // and login no longer accepts FIXED_CODE for that app.
        oauthTokens.replaceAll((token, expire) -> 0L);
    }

    // ----------------------------------------------------------------------------------- HTTP

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A success that carries a message and no data. */
    private static class Message {
        final String msg;

        Message(String msg) {
            this.msg = msg;
        }
    }

    private static class Request {
        String method;
        String env;
        String path;
        String auth;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new LinkedHashMap<>();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = read(exchange);
            Object result;
            try {
                synchronized (this) {
                    result = route(request);
                }
            } catch (ApiError e) {
                reply(exchange, 200, envelope(e.code, e.getMessage(), null));
                return;
            }
            if (result == null) {
                reply(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else if (result instanceof byte[]) {
                reply(exchange, 200, (byte[]) result);
            } else if (result instanceof Message) {
                reply(exchange, 200, envelope(OK, ((Message) result).msg, null));
            } else {
                reply(exchange, 200, envelope(OK, "success", result));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] envelope(int code, String msg, Object data) {
        JSONObject envelope = new JSONObject(true);
        envelope.put("code", code);
        envelope.put("msg", msg);
        envelope.put("data", data);
        return envelope.toJSONString().getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", status == 200 && body.length > 0 && body[0] == '{'
                ? "application/json; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        request.env = slash < 0 ? path.substring(1) : path.substring(1, slash);
        request.path = slash < 0 ? "" : path.substring(slash);
        request.auth = exchange.getRequestHeaders().getFirst("authorization");
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else if (body.length > 0) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                request.params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                request.files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                request.fileNames.put(name, fileName);
            }
        }
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int start = headers.indexOf(key);
        return start < 0 ? null : headers.substring(start + key.length(), headers.indexOf('"', start + key.length()));
    }

    // ---------------------------------------------------------------------------------- routes

    private Object route(Request r) throws Exception {
        String p = r.path;
        switch (r.method + " " + p) {
            case "POST /openapi/v3/oauth/token":
                return oauth(r);
            case "GET /openapi/v1/appad":
                return appAds(r, false);
            case "GET /openapi/v1/appad/popup":
                return appAds(r, true);
            case "GET " + API + "/user/login/code":
                return loginCode(r);
            case "POST " + API + "/user/login":
                return login(r);
            case "GET " + API + "/user/token/refresh":
                return refresh(r);
            case "GET " + API + "/country_codes":
                return data.getJSONArray("country_codes");
            case "GET " + API + "/app/version":
                return version(r);
            default:
                break;
        }
        if (r.method.equals("POST") && p.startsWith(API + "/file/") && !p.equals(API + "/file/upload")) {
            return files.get(p.substring((API + "/file/").length()));
        }
        JSONObject user = user(r);
        switch (r.method + " " + p) {
            case "GET " + API + "/home/main":
                return mainData(user);
            case "GET " + API + "/keys":
                return keys(user);
            case "PUT " + API + "/keys/normal":
                door(user, param(r, "normal"));
                user.put("normal", param(r, "normal"));
                return new Message("修改成功");
            case "POST " + API + "/keys/apply":
                return applyKey(r, user);
            case "GET " + API + "/keys/apply/records":
                return page(filter("key_records", "uid", user.getString("uid")), r, 10);
            case "POST " + API + "/door/open":
                return openDoor(r, user);
            case "GET " + API + "/door/records":
                return doorRecords(r, user);
            case "GET " + API + "/upload/token":
                return uploadTokens(Integer.parseInt(param(r, "size")));
            case "GET " + API + "/communities":
                return r.params.containsKey("region_id") ? filter("projects", "region_id", r.params.get("region_id")) : data.getJSONArray("projects");
            case "GET " + API + "/communities/search":
                return searchCommunities(r);
            case "GET " + API + "/buildings":
                return filter("buildings", "project_id", param(r, "project_id"));
            case "GET " + API + "/buildings/rooms":
                return filter("rooms", "building_id", param(r, "building_id"));
            case "GET " + API + "/rooms":
                return rooms(r, user);
            case "POST " + API + "/rooms/alarm":
                return roomAlarm(r, user);
            case "GET " + API + "/faces":
                return user.getJSONArray("faces");
            case "POST " + API + "/faces":
                return addFace(user, null, param(r, "face_image"));
            case "GET " + API + "/faces/upload/token":
                return uploadTokens(1);
            case "POST " + API + "/faces/family":
                return addFace(user, resident(user, param(r, "uid")).getString("room_uid"), param(r, "face_image"));
            case "GET " + API + "/authorizations/rooms":
                return authorizationRooms(user);
            case "POST " + API + "/authorizations":
                return addAuthorization(r, user);
            case "GET " + API + "/authorizations/check":
                return checkAuthorization(r, user);
            case "POST " + API + "/sms/free":
                return freeSms(r, user);
            case "GET " + API + "/ads":
                return ads(project(building(param(r, "building_uid")).getString("project_id")), Integer.MAX_VALUE, false);
            case "GET " + API + "/ads/unified":
                return ads(need("projects", "project_id", param(r, "project_id")), Integer.parseInt(param(r, "num")), false);
            case "GET " + API + "/third_services":
                return data.getJSONArray("third_services");
            case "GET " + API + "/notices":
                return notices(r, user);
            case "GET " + API + "/notices/unread":
                return unreadNotices(r, user);
            case "POST " + API + "/feedback":
                return addFeedback(r, user);
            case "GET " + API + "/file/token":
                return fileToken();
            case "GET " + API + "/file/tokens":
                return fileTokens(Integer.parseInt(param(r, "num")));
            case "POST " + API + "/file/upload":
                return upload(r);
            default:
                break;
        }
        String id;
        if ((id = suffix(r, "GET", "/door/check/")) != null) {
            JSONObject door = door(user, id);
            return new JSONObject().fluentPut("guid", door.getString("guid")).fluentPut("name", door.getString("name"));
        } else if ((id = suffix(r, "PUT", "/rooms/default/")) != null) {
            JSONObject chosen = resident(user, id);
            for (Object resident : filter("residents", "uid", user.getString("uid"))) {
                ((JSONObject) resident).put("ur_default_room", resident == chosen ? "Y" : "N");
            }
            return roomInfo(chosen);
        } else if ((id = suffix(r, "GET", "/rooms/temp_password/")) != null) {
            resident(user, id);
            return new JSONObject().fluentPut("password", String.format("%06d", random.nextInt(1000000)))
                    .fluentPut("expire_time", time(System.currentTimeMillis() + 3600_000L));
        } else if ((id = suffix(r, "PUT", "/rooms/transfer_phone/")) != null) {
            String[] roomAndPhone = id.split("/");
            resident(user, roomAndPhone[0]).put("ur_transfer_phone", roomAndPhone[1]);
            return new Message("修改成功");
        } else if ((id = suffix(r, "DELETE", "/rooms/")) != null) {
            data.getJSONArray("residents").remove(resident(user, id));
            return new Message("删除成功");
        } else if ((id = suffix(r, "GET", "/communities/room/")) != null) {
            return project(building(need("rooms", "uid", id).getString("building_id")).getString("project_id"));
        } else if ((id = suffix(r, "DELETE", "/faces/")) != null) {
            user.getJSONArray("faces").remove(found(find(user.getJSONArray("faces"), "guid", id), NOT_FOUND, "人脸不存在"));
            return new Message("删除成功");
        } else if ((id = suffix(r, "PUT", "/authorizations/")) != null) {
            JSONObject authorization = authorization(user, id);
            for (String key : new String[]{"phone", "name", "expire_time"}) {
                if (r.params.containsKey(key)) {
                    authorization.put(key, r.params.get(key));
                }
            }
            return authorization;
        } else if ((id = suffix(r, "DELETE", "/authorizations/")) != null) {
            data.getJSONArray("authorizations").remove(authorization(user, id));
            return new Message("删除成功");
        } else if ((id = suffix(r, "GET", "/ads/")) != null) {
            return ads(roomProject(resident(user, id)), Integer.MAX_VALUE, false);
        } else if ((id = suffix(r, "DELETE", "/notices/")) != null) {
            need("notices", "uid", id);
            user.getJSONArray("deleted_notices").add(id);
            return new Message("删除成功");
        }
        return null;
    }

    private static String suffix(Request r, String method, String prefix) {
        String full = API + prefix;
        return r.method.equals(method) && r.path.startsWith(full) && r.path.length() > full.length()
                ? r.path.substring(full.length()) : null;
    }

    // ---------------------------------------------------------------------- login and tokens

    private Object oauth(Request r) throws ApiError {
        if (!"client_credentials".equals(r.params.get("grant_type"))) {
            throw new ApiError(BAD_REQUEST, "unsupported grant_type");
        }
        String appId = decrypt(param(r, "app_id"));
        String appSecret = decrypt(param(r, "app_secret"));
        JSONObject app = find(data.getJSONArray("apps"), "app_id", appId);
        if (app == null || !app.getString("app_secret").equals(appSecret)) {
            throw new ApiError(CLIENT_INVALID, "应用认证失败");
        }
        String token = token();
        long expires = now() + OAUTH_SECONDS;
        oauthTokens.put(token, expires);
        return new JSONObject(true).fluentPut("access_token", token).fluentPut("token_type", "Bearer")
                .fluentPut("expires", expires).fluentPut("host", url + "/" + r.env).fluentPut("path", API);
    }

    private String decrypt(String base64) throws ApiError {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiError(CLIENT_INVALID, "应用认证失败");
        }
    }

    private Object loginCode(Request r) throws ApiError {
        String phone = param(r, "phone");
        String code = String.format("%06d", random.nextInt(1000000));
        loginCodes.put(phone, code);
        return new JSONObject().fluentPut("phone", phone).fluentPut("expires_in", 300);
    }

    /**
     * The SMS code logs in; an app with a valid token (open platform) may log its users in with the
     * fixed code. A phone not yet known becomes a new user.
     */
    private Object login(Request r) throws ApiError {
        String phone = param(r, "phone");
        String code = param(r, "code");
        String oauth = bearer(r.auth);
        boolean appLogin = oauthTokens.containsKey(oauth) && oauthTokens.get(oauth) > now();
        if (!(code.equals(loginCodes.get(phone)) || appLogin && FIXED_CODE.equals(code))) {
            throw new ApiError(BAD_REQUEST, "验证码错误");
        }
        loginCodes.remove(phone);
        JSONObject user = find(data.getJSONArray("users"), "user_phone", phone);
        if (user == null) {
            user = new JSONObject().fluentPut("uid", "u" + (2000 + serial++)).fluentPut("user_phone", phone)
                    .fluentPut("user_realname", "").fluentPut("user_nickname", "").fluentPut("lock", 0)
                    .fluentPut("copLock", "N").fluentPut("coupon_count", 0)
                    .fluentPut("faces", new JSONArray()).fluentPut("read_notices", new JSONArray())
                    .fluentPut("deleted_notices", new JSONArray());
            data.getJSONArray("users").add(user);
        }
        String uid = user.getString("uid");
        JSONObject session = session(uid, appLogin ? oauth : null);
        String refreshToken = token();
        refreshTokens.put(refreshToken, new JSONObject().fluentPut("uid", uid).fluentPut("oauth", session.get("oauth"))
                .fluentPut("expire", now() + REFRESH_SECONDS));
        String adToken = token();
        adTokens.put(adToken, uid);
        JSONObject mqtt = new JSONObject(true).fluentPut("host", mqttUrl).fluentPut("username", uid)
                .fluentPut("password", token()).fluentPut("client_id", "app_" + uid)
                .fluentPut("subscribe_topic", new JSONArray().fluentAdd("zghl_app/" + uid))
                .fluentPut("publish_topic", "zghl_server");
        // Fixed loopback SIP details with a random password; no SIP service is started to answer
        // them.
        JSONObject sip = new JSONObject(true).fluentPut("ip", "127.0.0.1").fluentPut("port", "5060")
                .fluentPut("password", token().substring(0, 8));
        return new JSONObject(true)
                .fluentPut("user", new JSONObject(true).fluentPut("uid", uid).fluentPut("user_phone", phone)
                        .fluentPut("user_realname", user.getString("user_realname"))
                        .fluentPut("user_nickname", user.getString("user_nickname")))
                .fluentPut("access_token", session.getString("token"))
                .fluentPut("access_token_expire", session.getLongValue("expire"))
                .fluentPut("refresh_token", refreshToken)
                .fluentPut("refresh_token_expire", refreshTokens.get(refreshToken).getLongValue("expire"))
                .fluentPut("ad_token", adToken)
                .fluentPut("secret_key", token())
                .fluentPut("mqtt", mqtt.toJSONString())
                .fluentPut("sip", sip.toJSONString());
    }

    private JSONObject session(String uid, Object oauth) {
        String token = token();
        JSONObject session = new JSONObject().fluentPut("token", token).fluentPut("uid", uid).fluentPut("oauth", oauth)
                .fluentPut("expire", now() + ACCESS_SECONDS);
        sessions.put(token, session);
        return session;
    }

    private Object refresh(Request r) throws ApiError {
        JSONObject refresh = refreshTokens.get(bearer(r.auth));
        if (refresh == null || refresh.getLongValue("expire") < now()) {
            throw new ApiError(REFRESH_INVALID, "请重新登录");
        }
        JSONObject session = session(refresh.getString("uid"), refresh.get("oauth"));
        return new JSONObject().fluentPut("access_token", session.getString("token"))
                .fluentPut("access_token_expire", session.getLongValue("expire"));
    }

    /**
     * The user of the login token; a session opened by an app also needs the app's token valid.
     */
    private JSONObject user(Request r) throws ApiError {
        JSONObject session = sessions.get(bearer(r.auth));
        if (session == null || session.getLongValue("expire") < now()) {
            throw new ApiError(LOGIN_EXPIRED, "登录已过期");
        }
        String oauth = session.getString("oauth");
        if (oauth != null) {
            if (oauthTokens.get(oauth) < now()) {
                throw new ApiError(OAUTH_EXPIRED, "应用授权已过期");
            }
        }
        return find(data.getJSONArray("users"), "uid", session.getString("uid"));
    }

    private static String bearer(String auth) {
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private Object version(Request r) throws ApiError {
        JSONObject release = data.getJSONObject("release");
        if (release.getIntValue("versionCode") <= Integer.parseInt(param(r, "version"))) {
            return new Message("已是最新版本");
        }
        return new JSONObject(true).fluentPut("versionCode", release.getIntValue("versionCode"))
                .fluentPut("versionName", release.getString("versionName"))
                .fluentPut("updateContent", release.getString("updateContent"))
                .fluentPut("forceUpdate", release.getBooleanValue("forceUpdate"))
                .fluentPut("apkUrl", url + "/" + r.env + API + "/file/" + release.getString("file"));
    }

    // ------------------------------------------------------------------------ rooms and doors

    private JSONArray residents(JSONObject user) {
        return filter("residents", "uid", user.getString("uid"));
    }

    private JSONObject resident(JSONObject user, String roomUid) throws ApiError {
        return found(find(residents(user), "room_uid", roomUid), FORBIDDEN, "不是该房间的住户");
    }

    private JSONObject building(String idOrUid) throws ApiError {
        JSONObject building = find(data.getJSONArray("buildings"), "building_id", idOrUid);
        return building != null ? building : need("buildings", "uid", idOrUid);
    }

    private JSONObject project(String projectId) throws ApiError {
        return need("projects", "project_id", projectId);
    }

    private JSONObject roomProject(JSONObject resident) throws ApiError {
        return project(building(need("rooms", "uid", resident.getString("room_uid")).getString("building_id")).getString("project_id"));
    }

    private JSONObject roomInfo(JSONObject resident) throws ApiError {
        JSONObject room = need("rooms", "uid", resident.getString("room_uid"));
        JSONObject building = building(room.getString("building_id"));
        JSONObject project = project(building.getString("project_id"));
        return new JSONObject(true).fluentPut("uid", room.getString("uid"))
                .fluentPut("project_name", project.getString("project_name"))
                .fluentPut("building_name", building.getString("building_name"))
                .fluentPut("room_name", room.getString("room_name"))
                .fluentPut("ur_dnd", resident.getString("ur_dnd"))
                .fluentPut("ur_identity", resident.getString("ur_identity"))
                .fluentPut("ur_transfer_phone", resident.getString("ur_transfer_phone"))
                .fluentPut("tuya_home_id", room.getLongValue("tuya_home_id"))
                .fluentPut("app_accredit", resident.getString("app_accredit"))
                .fluentPut("face_config", room.getJSONObject("face_config"))
                .fluentPut("project_id", project.getString("project_id"))
                .fluentPut("building_uid", building.getString("uid"))
                .fluentPut("ur_default_room", resident.getString("ur_default_room"))
                .fluentPut("p_id", project.getString("project_id"))
                .fluentPut("building_id", building.getString("building_id"));
    }

    /** The doors of the user's buildings and projects. */
    private JSONArray doors(JSONObject user) throws ApiError {
        Set<String> places = new HashSet<>();
        for (Object resident : residents(user)) {
            JSONObject info = roomInfo((JSONObject) resident);
            places.add(info.getString("building_id"));
            places.add(info.getString("project_id"));
        }
        JSONArray doors = new JSONArray();
        for (Object door : data.getJSONArray("doors")) {
            JSONObject d = (JSONObject) door;
            if (places.contains(d.getString("building_id")) || places.contains(d.getString("project_id"))) {
                doors.add(d);
            }
        }
        return doors;
    }

    private JSONObject door(JSONObject user, String guid) throws ApiError {
        return found(find(doors(user), "guid", guid), FORBIDDEN, "没有该门禁的权限");
    }

    private Object mainData(JSONObject user) throws ApiError {
        JSONObject defaultResident = find(residents(user), "ur_default_room", "Y");
        JSONObject room = defaultResident == null ? null : roomInfo(defaultResident);
        JSONArray doors = doors(user);
        String normal = user.getString("normal");
        if (normal == null && !doors.isEmpty()) {
            normal = doors.getJSONObject(0).getString("guid");
        }
        JSONObject normalDoor = find(doors, "guid", normal);
        JSONArray all = new JSONArray();
        for (Object door : doors) {
            all.add(((JSONObject) door).getString("guid"));
        }
        JSONArray projectUids = new JSONArray();
        JSONArray topics = new JSONArray().fluentAdd("zghl_app/" + user.getString("uid"));
        for (Object resident : residents(user)) {
            String projectUid = roomProject((JSONObject) resident).getString("uid");
            if (!projectUids.contains(projectUid)) {
                projectUids.add(projectUid);
                topics.add("zghl_project/" + projectUid);
            }
        }
        int faces = 0;
        for (Object face : user.getJSONArray("faces")) {
            faces += "self".equals(((JSONObject) face).getString("owner")) ? 1 : 0;
        }
        return new JSONObject(true).fluentPut("room", room)
                .fluentPut("normal", normal)
                .fluentPut("keyNormal", normalDoor == null ? "" : normalDoor.getString("name"))
                .fluentPut("all", all)
                .fluentPut("set_face", faces)
                .fluentPut("project_uid", projectUids)
                .fluentPut("room_id", room == null ? "" : need("rooms", "uid", room.getString("uid")).getString("room_id"))
                .fluentPut("lock", user.getIntValue("lock"))
                .fluentPut("copLock", user.getString("copLock"))
                .fluentPut("local_phone", defaultResident == null ? "" : roomProject(defaultResident).getString("local_phone"))
                .fluentPut("couponCount", user.getIntValue("coupon_count"))
                .fluentPut("appConfig", new JSONObject().fluentPut("ad_host", url + "/ad").toJSONString())
                .fluentPut("mqtt_topic", new JSONObject().fluentPut("subscribe_topic", topics));
    }

    private Object keys(JSONObject user) throws ApiError {
        JSONArray keys = new JSONArray();
        for (Object door : doors(user)) {
            JSONObject d = (JSONObject) door;
            keys.add(new JSONObject(true).fluentPut("guid", d.getString("guid")).fluentPut("name", d.getString("name"))
                    .fluentPut("normal", d.getString("guid").equals(user.getString("normal"))));
        }
        return keys;
    }

    private Object openDoor(Request r, JSONObject user) throws ApiError {
        JSONObject door = door(user, param(r, "guid"));
        JSONObject record = new JSONObject(true).fluentPut("uid", user.getString("uid"))
                .fluentPut("guid", door.getString("guid")).fluentPut("door_name", door.getString("name"))
                .fluentPut("type", "remote").fluentPut("time", time(System.currentTimeMillis()));
        // Opening a door only appends this remote record; no device is contacted.
        data.getJSONArray("door_records").add(record);
        return record;
    }

    private Object doorRecords(Request r, JSONObject user) throws ApiError {
        JSONObject resident = resident(user, param(r, "uid"));
        JSONObject info = roomInfo(resident);
        String month = param(r, "month");
        JSONArray records = new JSONArray();
        for (Object record : filter("door_records", "uid", user.getString("uid"))) {
            JSONObject door = need("doors", "guid", ((JSONObject) record).getString("guid"));
            boolean ofRoom = info.getString("building_id").equals(door.getString("building_id"))
                    || info.getString("project_id").equals(door.getString("project_id"));
            if (ofRoom && ((JSONObject) record).getString("time").startsWith(month)) {
                records.add(record);
            }
        }
        return page(records, r, 10);
    }

    private Object rooms(Request r, JSONObject user) throws ApiError {
        JSONArray rooms = new JSONArray();
        for (Object resident : residents(user)) {
            rooms.add(roomInfo((JSONObject) resident));
        }
        return new JSONObject().fluentPut("data", page(rooms, r, 50).getJSONArray("list"));
    }

    private Object roomAlarm(Request r, JSONObject user) throws ApiError {
        JSONArray dnds = JSON.parseArray(param(r, "dnds"));
        for (Object dnd : dnds) {
            resident(user, ((JSONObject) dnd).getString("uid")).put("ur_dnd", ((JSONObject) dnd).getString("ur_dnd"));
        }
        return new Message("设置成功");
    }

    private Object searchCommunities(Request r) throws ApiError {
        String name = param(r, "project_name");
        JSONArray found = new JSONArray();
        for (Object project : data.getJSONArray("projects")) {
            if (((JSONObject) project).getString("project_name").contains(name)) {
                found.add(project);
            }
        }
        return page(found, r, 20);
    }

    private Object applyKey(Request r, JSONObject user) throws ApiError {
        JSONObject room = need("rooms", "room_id", param(r, "room_id"));
        JSONObject building = building(param(r, "building_id"));
        if (!room.getString("building_id").equals(building.getString("building_id"))
                || !building.getString("project_id").equals(param(r, "project_id"))) {
            throw new ApiError(BAD_REQUEST, "房间与小区、楼栋不符");
        }
        JSONObject record = new JSONObject(true).fluentPut("record_id", "k" + serial++).fluentPut("uid", user.getString("uid"));
        for (String key : new String[]{"record_type", "user_id_card", "record_identity", "user_realname", "project_id",
                "building_id", "room_id", "record_remark", "record_id_card_a", "record_id_card_b", "record_id_card_c"}) {
            record.put(key, r.params.get(key));
        }
        record.put("status", "0");
        record.put("created_at", time(System.currentTimeMillis()));
        data.getJSONArray("key_records").add(0, record);
        return record;
    }

    private Object addFace(JSONObject user, String roomUid, String image) {
        JSONObject face = new JSONObject(true).fluentPut("guid", "f" + serial++).fluentPut("face_image", image)
                .fluentPut("owner", roomUid == null ? "self" : "family").fluentPut("room_uid", roomUid);
        user.getJSONArray("faces").add(face);
        return face;
    }

    private Object uploadTokens(int size) {
        JSONArray keys = new JSONArray();
        for (int i = 0; i < size; i++) {
            keys.add("upload/" + token());
        }
        String token = token();
        uploadTokens.add(token);
        return new JSONObject().fluentPut("token", token).fluentPut("keys", keys);
    }

    // -------------------------------------------------------------------------- authorizations

    private Object authorizationRooms(JSONObject user) throws ApiError {
        JSONArray rooms = new JSONArray();
        for (Object resident : residents(user)) {
            if ("1".equals(((JSONObject) resident).getString("ur_identity"))) {
                JSONObject info = roomInfo((JSONObject) resident);
                rooms.add(info.fluentPut("authorizations", filter("authorizations", "room_uid", info.getString("uid"))));
            }
        }
        return rooms;
    }

    private Object addAuthorization(Request r, JSONObject user) throws ApiError {
        JSONObject resident = resident(user, param(r, "uid"));
        if (!"1".equals(resident.getString("ur_identity"))) {
            throw new ApiError(FORBIDDEN, "只有业主可以授权");
        }
        JSONObject authorization = new JSONObject(true).fluentPut("uid", "a" + serial++)
                .fluentPut("room_uid", resident.getString("room_uid")).fluentPut("owner", user.getString("uid"))
                .fluentPut("phone", param(r, "phone")).fluentPut("name", r.params.get("name"))
                .fluentPut("expire_time", r.params.get("expire_time"));
        data.getJSONArray("authorizations").add(authorization);
        return authorization;
    }

    private JSONObject authorization(JSONObject user, String uid) throws ApiError {
        return found(find(filter("authorizations", "owner", user.getString("uid")), "uid", uid), NOT_FOUND, "授权不存在");
    }

    private Object checkAuthorization(Request r, JSONObject user) throws ApiError {
        JSONArray rooms = new JSONArray();
        for (Object authorization : filter("authorizations", "owner", user.getString("uid"))) {
            if (((JSONObject) authorization).getString("phone").equals(param(r, "phone"))) {
                rooms.add(((JSONObject) authorization).getString("room_uid"));
            }
        }
        return new JSONObject().fluentPut("authorized", !rooms.isEmpty()).fluentPut("rooms", rooms);
    }

    // -------------------------------------------------------------- ads, notices and messages

    private Object ads(JSONObject project, int num, boolean popupOnly) {
        JSONArray ads = new JSONArray();
        for (Object ad : filter("ads", "project_id", project.getString("project_id"))) {
            if (ads.size() < num && (!popupOnly || ((JSONObject) ad).getBooleanValue("popup"))) {
                ads.add(ad);
            }
        }
        return ads;
    }

    private Object appAds(Request r, boolean popup) throws ApiError {
        if (!adTokens.containsKey(bearer(r.auth))) {
            throw new ApiError(LOGIN_EXPIRED, "广告令牌无效");
        }
        int num = r.params.containsKey("num") ? Integer.parseInt(r.params.get("num")) : Integer.MAX_VALUE;
        return ads(project(param(r, "project_id")), num, popup);
    }

    private JSONArray visibleNotices(JSONObject user) throws ApiError {
        Set<String> projects = new HashSet<>();
        for (Object resident : residents(user)) {
            projects.add(roomProject((JSONObject) resident).getString("project_id"));
        }
        JSONArray notices = new JSONArray();
        for (Object notice : data.getJSONArray("notices")) {
            JSONObject n = (JSONObject) notice;
            if (projects.contains(n.getString("project_id")) && !user.getJSONArray("deleted_notices").contains(n.getString("uid"))) {
                notices.add(n);
            }
        }
        return notices;
    }

    private Object notices(Request r, JSONObject user) throws ApiError {
        JSONObject page = page(visibleNotices(user), r, 30);
        for (Object notice : page.getJSONArray("list")) {
            String uid = ((JSONObject) notice).getString("uid");
            if (!user.getJSONArray("read_notices").contains(uid)) {
                user.getJSONArray("read_notices").add(uid);
            }
        }
        return page;
    }

    private Object unreadNotices(Request r, JSONObject user) throws ApiError {
        JSONArray unread = new JSONArray();
        for (Object notice : visibleNotices(user)) {
            if (!user.getJSONArray("read_notices").contains(((JSONObject) notice).getString("uid"))) {
                unread.add(notice);
            }
        }
        int num = Integer.parseInt(param(r, "num"));
        return new JSONObject(true).fluentPut("count", unread.size())
                .fluentPut("list", new JSONArray(unread.subList(0, Math.min(num, unread.size()))));
    }

    private Object freeSms(Request r, JSONObject user) throws ApiError {
        resident(user, param(r, "uid"));
        String phone = param(r, "phone");
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError(BAD_REQUEST, "手机号格式错误");
        }
        JSONObject sms = new JSONObject(true).fluentPut("room_uid", r.params.get("uid")).fluentPut("phone", phone)
                .fluentPut("from", user.getString("uid"));
        // No SMS is sent; the message is only recorded, where getSentSms can read it.
        sentSms.add(sms);
        return sms;
    }

    private Object addFeedback(Request r, JSONObject user) throws ApiError {
        JSONObject entry = new JSONObject(true).fluentPut("feedback_id", "fb" + serial++).fluentPut("uid", user.getString("uid"));
        entry.putAll(r.params);
        if (param(r, "content").trim().isEmpty()) {
            throw new ApiError(BAD_REQUEST, "反馈内容不能为空");
        }
        feedback.add(entry);
        return new JSONObject().fluentPut("feedback_id", entry.getString("feedback_id"));
    }

    // ----------------------------------------------------------------------------------- files

    private Object fileToken() {
        String token = token();
        uploadTokens.add(token);
        return new JSONObject().fluentPut("token", token).fluentPut("expire_time", time(System.currentTimeMillis() + 3600_000L));
    }

    private Object fileTokens(int num) {
        JSONArray tokens = new JSONArray();
        for (int i = 0; i < num; i++) {
            tokens.add(((JSONObject) fileToken()).getString("token"));
        }
        return tokens;
    }

    private Object upload(Request r) throws ApiError {
        if (!uploadTokens.remove(param(r, "token"))) {
            throw new ApiError(FORBIDDEN, "上传令牌无效");
        }
        byte[] content = r.files.get("file");
        if (content == null) {
            throw new ApiError(BAD_REQUEST, "缺少文件");
        }
        // Uploads are kept in memory under an 8-character random prefix plus the client's file
        // name, and route() serves them back to a POST on /file/ followed by that name.
        String name = token().substring(0, 8) + "_" + r.fileNames.get("file");
        files.put(name, content);
        return new JSONObject(true).fluentPut("name", name).fluentPut("size", content.length)
                .fluentPut("url", url + "/" + r.env + API + "/file/" + name);
    }

    // --------------------------------------------------------------------------------- helpers

    private JSONArray filter(String table, String key, String value) {
        JSONArray rows = new JSONArray();
        for (Object row : data.getJSONArray(table)) {
            if (value != null && value.equals(((JSONObject) row).getString(key))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (Object row : rows) {
            if (value != null && value.equals(((JSONObject) row).getString(key))) {
                return (JSONObject) row;
            }
        }
        return null;
    }

    private JSONObject need(String table, String key, String value) throws ApiError {
        return found(find(data.getJSONArray(table), key, value), NOT_FOUND, key + " " + value + " 不存在");
    }

    private static JSONObject found(JSONObject row, int code, String msg) throws ApiError {
        if (row == null) {
            throw new ApiError(code, msg);
        }
        return row;
    }

    private static String param(Request r, String name) throws ApiError {
        String value = r.params.get(name);
        if (value == null) {
            throw new ApiError(BAD_REQUEST, "缺少参数 " + name);
        }
        return value;
    }

    /** Page {total, list} of the rows by the params page (from 1) and size. */
    private static JSONObject page(JSONArray rows, Request r, int defaultSize) {
        int page = r.params.containsKey("page") ? Math.max(1, Integer.parseInt(r.params.get("page"))) : 1;
        int size = r.params.containsKey("size") ? Integer.parseInt(r.params.get("size")) : defaultSize;
        int from = Math.min(rows.size(), (page - 1) * size);
        return new JSONObject(true).fluentPut("total", rows.size()).fluentPut("page", page)
                .fluentPut("list", new JSONArray(rows.subList(from, Math.min(rows.size(), from + size))));
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
