/*
 * Stand-in of the vendor cloud (the HTTPS API that app/http/UrlConfig names: user, device, alert,
 * moments and upgrade hosts). It is no copy of that service: a small HTTP server on 127.0.0.1 that
 * answers the paths the app's own code calls, in the form fields and JSON that app/api/* and
 * account/* build and parse, from its own in-memory state (accounts, verification codes, tokens,
 * device hardware, bound devices and their settings, scene modes, alarms, friends, moments,
 * orders, which stay unpaid). Used from tests and from the README's start command; the program
 * reaches it through UrlConfig.loadHosts with hostsTable(), and after each sign-in through the
 * "host_list" of the login answer, as it does with the real cloud.
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class CloudServer {

    // Result codes, as the client reads them (app/http/ErrorCodes, HttpRequestManager, LoginManager)
    static final String TOKEN_INVALID = "1002";       // Constants.CODE_STRING: request parked, token-invalid broadcast
    static final String CERT_EXPIRED = "1300";        // LoginManager: stored sign-in no longer valid
    static final String BAD_PARAMS = "100000001";
    static final String BAD_PASSWORD = "100000003";   // LoginManager sends the invalid-password broadcast
    static final String BAD_CODE = "100000005";      // a wrong verification code (ErrorCodes words it so)
    static final String ACCOUNT_EXISTS = "100000012"; // registerByEmail treats it as "sign in now"
    static final String NO_ACCOUNT = "100000024";
    static final String DEVICE_NOT_EXIST = "100100161";
    static final String DEVICE_TAKEN = "100100002";
    static final String NOT_FOUND = "100200000";

    /** One handler per path: the parsed form or query, the signed-in account (null on open paths). */
    interface Handler {
        JSONObject handle(Map<String, String> p, Account a) throws Exception;
    }

    static final class Account {
        final String id;
        String email = "", phoneRegion = "", phone = "", password, loginCert;
        final JSONObject profile = new JSONObject();
        final JSONObject config = new JSONObject(Map.of("mode", 0)); // a new account is in Away, as the app takes it
        final List<String> pushTokens = new ArrayList<>();
        final List<JSONObject> modes = new ArrayList<>();      // scene modes: mode_type, mode_name, list
        final List<JSONObject> schedules = new ArrayList<>();  // mode schedules: id, mode, start_time...
        final List<JSONObject> reports = new ArrayList<>();    // op_report entries, orders seen
        final Map<String, JSONObject> friends = new LinkedHashMap<>(); // friend id -> label, note, share flags
        final Map<String, Long> contactLog = new HashMap<>();  // friend id -> version of its last change
        final Map<String, Integer> requests = new LinkedHashMap<>(); // requester id -> 0 asks me, 1 accepted mine
        final List<JSONObject> people = new ArrayList<>();     // known faces: people_id, face_name, photo_url, face_id[], face_url[]
        final List<JSONObject> strangers = new ArrayList<>();  // faces seen, not named: face_id[], face_url[]
        int recognitions;

        Account(String id) {
            this.id = id;
            // the built-in modes (ModeInfo.SCENE_MODE_AWAY, SCENE_MODE_HOME): listed, kept and never deleted by the app
            modes.add(new JSONObject(Map.of("mode_type", 0, "mode_name", "Away")));
            modes.add(new JSONObject(Map.of("mode_type", 1, "mode_name", "Home")));
        }
    }

    /** A verification code sent to an e-mail address or a phone ("region-number"). */
    static final class Code {
        final String target, code;

        Code(String target, String code) {
            this.target = target;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Handler> open = new HashMap<>();
    private final Map<String, Handler> signedIn = new HashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> pending = new HashMap<>();      // e-mail -> not yet activated
    private final Map<String, String> tokens = new HashMap<>();        // token -> account id
    private final Map<String, Code> codes = new HashMap<>();           // verify_id -> code
    private final Map<String, String> inbox = new HashMap<>();         // target -> last code sent
    private final Map<String, JSONObject> hardware = new LinkedHashMap<>(); // physical_id -> what the device reports
    private final Map<String, Boolean> pairing = new LinkedHashMap<>(); // physical_id -> announcing itself for adding
    private final Map<String, String> addingTokens = new HashMap<>();  // adding token -> account id
    private final Map<String, JSONArray> deviceSchedules = new HashMap<>(); // see scheduleKey
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();  // bound devices: physical_id -> device row
    private final Map<String, String> owners = new HashMap<>();        // physical_id -> owner account id
    private final List<JSONObject> alarms = new ArrayList<>();
    private final List<JSONObject> shares = new ArrayList<>();  // id, physical_id, owner, user_id (to), permission...
    private final Map<String, List<JSONObject>> media = new HashMap<>(); // physical_id -> voice messages
    private final Map<String, JSONObject> triggers = new HashMap<>();   // physical_id -> {doorbell or accessory id: trigger_on}
    private final List<JSONObject> moments = new ArrayList<>();          // momentid, userid, describe, comment[], like[]...
    private final Map<String, Long> deletedMoments = new HashMap<>();   // momentid -> when deleted
    private final List<String> listeningHubs = new ArrayList<>();      // hubs looking for new accessories
    private final Map<String, JSONArray> lockFingers = new HashMap<>(); // lock physical_id -> its fingerprints
    private final Map<String, JSONObject> presetsSeen = new HashMap<>(); // physical_id -> the presets its device held at the last look
    private final List<JSONObject> readings = new ArrayList<>();        // sensor history: physical_id, channel_id, flag, time, value
    private final Map<String, String> alexaStates = new HashMap<>();   // OAuth state handed out -> account id
    private final List<String> alexaLinked = new ArrayList<>();        // account ids linked to Alexa
    private long lastTime;
    private final Random random = new Random();
    private int nextId = 1;

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        routes();
        groupRoutes();
        discoveryRoutes();
        cloudRecordRoutes();
        diskRoutes();
        usageRoutes();
        oldPlatformRoutes();
    }

    // ------------------------------------------------------------------ API for tests and the start command

    /** Starts a stand-in on a free loopback port. Devices listed in the system property
     * "libcore.devices" (the device SDK stand-in's list) are known as hardware. */
    public static CloudServer start() throws IOException {
        CloudServer cloud = new CloudServer();
        cloud.server.start();
        String list = System.getProperty("libcore.devices");
        if (list != null && !list.isEmpty()) {
            try {
                JSONArray a = new JSONArray(list);
                for (int i = 0; i < a.length(); i++) {
                    cloud.knowHardware(a.getJSONObject(i));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad libcore.devices: " + list, e);
            }
        }
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** The hosts table in the form of raw default_host and of the login answer's "host_list". */
    public JSONObject hostsTable() {
        JSONObject hosts = new JSONObject();
        try {
            for (String key : new String[]{"app_address", "alarm_address", "file_server", "device_add", "mng_address",
                    "moments", "upgrade_address", "inner_resource", "support", "discover", "ai_server", "vdr_address",
                    "vdr_web_address"}) {
                hosts.put(key, new JSONArray().put(url()));
            }
            hosts.put("user_conn", new JSONArray().put("127.0.0.1:" + port()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return hosts;
    }

    /** Points the program's hosts at this stand-in (the setting Splash fills from raw default_host). */
    public CloudServer pointUrlConfig() {
        app.http.UrlConfig.loadHosts(hostsTable());
        app.http.UrlConfig.oldAppHost = app.http.UrlConfig.oldMiscHost = app.http.UrlConfig.oldUpgradeHost = url();
        return this;
    }

    /** Registers an activated account (password in plain text) and returns its user id. */
    public synchronized String registerAccount(String email, String password) {
        Account a = newAccount();
        a.email = email;
        a.password = md5(password);
        return a.id;
    }

    /** Registers an account that signs in by phone (password in plain text) and returns its user id. */
    public synchronized String registerPhoneAccount(String region, String phone, String password) {
        Account a = newAccount();
        a.phoneRegion = region;
        a.phone = phone;
        a.password = md5(password);
        return a.id;
    }

    /** Whether an activated account signs in with this e-mail address. */
    public synchronized boolean hasAccount(String email) {
        return findAccount(email, null, null) != null;
    }

    /** The last verification code sent to an e-mail address or to "region-number". */
    public synchronized String lastCode(String target) {
        return inbox.get(target);
    }

    /**
     * Makes a device known to the cloud, announcing itself for adding, and to the device SDK
     * stand-in (com.libcore.ClientCore) so that a LAN scan or Ezlink finds it. The JSON is the one
     * ClientCore.registerDevice takes: device_id, dev_type, dev_name, channel_count, device_mac...
     */
    public void addHardware(JSONObject info) {
        knowHardware(info);
        com.libcore.ClientCore.registerDevice(info.toString());
    }

    /** Binds a known device to an account, as a finished add flow does; returns its row. */
    public synchronized JSONObject bindDevice(String email, String physicalId, String name) throws JSONException {
        Account a = findAccount(email, null, null);
        if (a == null || !hardware.containsKey(physicalId)) {
            throw new IllegalArgumentException("no such account or device");
        }
        return bind(a, physicalId, new JSONObject().put("device_name", name));
    }

    /** Records an alarm of a device (create_time in seconds, now when absent; one with video_last
     * seconds and no video_url gets its video); returns its id. */
    public synchronized String addAlarm(String physicalId, JSONObject fields) throws JSONException {
        JSONObject alarm = new JSONObject(fields.toString());
        String id = alarm.optString("id", "");
        if (id.isEmpty()) {
            id = "a" + nextId++;
            alarm.put("id", id);
        }
        alarm.put("physical_id", physicalId);
        if (!alarm.has("create_time")) {
            alarm.put("create_time", System.currentTimeMillis() / 1000);
        }
        if (alarm.optInt("video_last") > 0 && !alarm.has("video_url")) {
            // the camera's recording of the alarm, video_last seconds long, kept here as a file; its
            // address has no ".mp4" ending: the app plays it through the device SDK (an ".mp4" opens the web player)
            alarm.put("video_url", url() + "/alarms/" + id);
            keepFile(alarm.getString("video_url"), video(alarm.getInt("video_last")));
        }
        alarms.add(alarm);
        return id;
    }

    /** Records a reading of a sensor at time (seconds): flag 1 a temperature, 2 a humidity, as the screens ask. */
    public synchronized void addReading(String physicalId, int flag, long time, double value) throws JSONException {
        readings.add(new JSONObject().put("physical_id", physicalId).put("channel_id", 0).put("flag", flag)
                .put("time", time).put("value", value));
    }

    /** The stand-in alone: prints its hosts table and serves until killed. Arguments
     * "email:password" pre-register accounts. */
    public static void main(String[] args) throws Exception {
        CloudServer cloud = start();
        for (String arg : args) {
            int i = arg.indexOf(':');
            cloud.registerAccount(arg.substring(0, i), arg.substring(i + 1));
        }
        System.out.println(cloud.hostsTable().toString(2));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ cloud-disk files

    private final Map<String, byte[]> diskFiles = new HashMap<>();   // "account id/file id" -> content
    // "account id/file id" -> the vault page's upload: id, name, hash, size, mime, folder_id, state
    private final Map<String, JSONObject> diskList = new LinkedHashMap<>();

    /** Stores a file in an account's cloud disk; the app fetches it from /clouddisk/download
     * (file_id, tokenid), whole or by byte range, as app/download's tasks do. */
    public synchronized void putDiskFile(String email, String fileId, byte[] content) {
        diskFiles.put(findAccount(email, null, null).id + "/" + fileId, content);
    }

    /** The vault page's uploads (app/api/CloudDiskApi, DownloadTaskManager): upload_apply lists the files
     * (tokenid, folder_id, files: the page's file items) in the account's cloud disk and answers each one's
     * id, hash and whether the disk already holds a file of that hash; upload (a multipart form: tokenid,
     * file_id, file_name and the file, see serveUpload) keeps an applied file's bytes; upload_report sets its state. */
    private void diskRoutes() {
        server.createContext("/clouddisk/download", this::serveDiskFile);
        // a context takes every path it begins: upload_apply and upload_report go on to serve
        server.createContext("/clouddisk/upload", e -> {
            if (e.getRequestURI().getPath().equals("/clouddisk/upload")) {
                serveUpload(e);
            } else {
                serve(e);
            }
        });
        signedIn.put("/clouddisk/upload_apply", (p, a) -> {
            JSONArray files = new JSONArray(p.getOrDefault("files", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < files.length(); i++) {
                JSONObject f = files.getJSONObject(i);
                JSONObject held = null;
                for (Map.Entry<String, JSONObject> e : diskList.entrySet()) {
                    if (e.getKey().startsWith(a.id + "/") && diskFiles.containsKey(e.getKey())
                            && e.getValue().getString("hash").equals(f.optString("hash"))) {
                        held = e.getValue();
                    }
                }
                if (held == null) {
                    held = new JSONObject().put("id", "d" + nextId++).put("name", f.optString("name"))
                            .put("hash", f.optString("hash")).put("size", f.optLong("size"))
                            .put("mime", f.optString("mime")).put("folder_id", p.getOrDefault("folder_id", "")).put("state", 0);
                    diskList.put(a.id + "/" + held.getString("id"), held);
                }
                out.put(new JSONObject().put("id", held.get("id")).put("hash", held.get("hash"))
                        .put("exists", diskFiles.containsKey(a.id + "/" + held.getString("id"))));
            }
            return ok().put("data", out);
        });
        signedIn.put("/clouddisk/upload_report", (p, a) -> {
            JSONObject f = diskList.get(a.id + "/" + p.get("file_id"));
            return f == null ? fail(NOT_FOUND) : ok().put("data", f.put("state", intParam(p, "status", 0)));
        });
    }

    /** Keeps the bytes of a file that upload_apply listed for the signed-in account. */
    private JSONObject keepDiskFile(Map<String, String> fields, byte[] file) throws JSONException {
        String key = tokens.get(fields.get("tokenid")) + "/" + fields.get("file_id");
        if (!diskList.containsKey(key)) {
            return fail(NOT_FOUND);
        }
        diskFiles.put(key, file);
        return ok().put("data", diskList.get(key));
    }

    private void serveDiskFile(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        byte[] body;
        synchronized (this) {
            body = diskFiles.get(tokens.get(p.get("tokenid")) + "/" + p.get("file_id"));
        }
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (body == null) {
            status = 404;
            body = new byte[0];
        } else if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-");
            int from = Integer.parseInt(ends[0]);
            int to = ends.length > 1 ? Math.min(Integer.parseInt(ends[1]), body.length - 1) : body.length - 1;
            body = java.util.Arrays.copyOfRange(body, from, to + 1);
            status = 206;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    // ------------------------------------------------------------------ uploaded files

    private final Map<String, byte[]> storedFiles = new HashMap<>(); // url -> content

    /** A multipart upload (RequestManager.upload: form fields, then the file part) of a signed-in account
     * (token or tokenid field): the file is kept and the answer is its "url"; a cloud-disk file is kept in the
     * account's disk (keepDiskFile). */
    private void serveUpload(HttpExchange exchange) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps one char per byte, so the file's bytes come back whole
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] file = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?")
                    .matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find() || !part.endsWith("\r\n")) {
                continue;
            }
            String content = part.substring(head + 4, part.length() - 2);
            if (name.group(3) != null) {
                fileName = name.group(3);
                file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String reply;
        try {
            synchronized (this) {
                if (tokens.get(fields.containsKey("token") ? fields.get("token") : fields.get("tokenid")) == null) {
                    reply = fail(TOKEN_INVALID).toString();
                } else if (file == null || file.length == 0) {
                    reply = fail(BAD_PARAMS).toString();
                } else if (exchange.getRequestURI().getPath().equals("/clouddisk/upload")) {
                    reply = keepDiskFile(fields, file).toString();
                } else {
                    String url = url() + "/files/" + nextId++ + "/" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
                    storedFiles.put(url, file);
                    reply = ok().put("url", url).toString();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** An uploaded or made file by its url (query or form "url"), for a signed-in account; 404 when none. */
    private void serveStoredFile(HttpExchange exchange) throws IOException {
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(readBody(exchange.getRequestBody())));
        byte[] file;
        synchronized (this) {
            boolean signedIn = tokens.containsKey(p.containsKey("token") ? p.get("token") : p.get("tokenid"));
            file = signedIn ? storedFiles.get(p.get("url")) : null;
        }
        send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    // ------------------------------------------------------------------ transport

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(readBody(exchange.getRequestBody())));
        String reply;
        int status = 200;
        try {
            JSONObject answer = answer(path, p);
            status = answer == null ? 404 : 200;
            reply = answer == null ? "{\"result\":\"404\"}" : answer.toString();
        } catch (Exception e) {
            status = 500;
            reply = "{\"result\":\"100000000\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
        Handler h = open.get(path);
        if (h != null) {
            return h.handle(p, null);
        }
        h = signedIn.get(path);
        if (h == null) {
            return null; // a path this stand-in doesn't know: HTTP 404
        }
        String id = tokens.get(p.containsKey("token") ? p.get("token") : p.get("tokenid"));
        if (id == null) {
            return fail(TOKEN_INVALID);
        }
        return h.handle(p, accounts.get(id));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    // a repeated key (pictureid_list[]) keeps every value, joined by commas
                    map.merge(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8),
                            (x, y) -> x + "," + y);
                }
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // accounts, codes, sign-in (LoginManager)
        open.put("/user/send_verification", (p, a) -> sendCode(p.get("email")));
        open.put("/user/forget_passwd", this::forgetPassword);
        open.put("/user/check_verification", (p, a) -> checkCode(p) == null ? fail(BAD_CODE) : ok());
        open.put("/user/verify_email", (p, a) -> checkCode(p) == null ? fail(BAD_CODE) : ok());
        open.put("/user/check_register", (p, a) -> ok().put("status",
                findAccount(null, p.get("phone_region"), p.get("phone_number")) == null ? 0 : 1));
        open.put("/user/register", this::register);
        open.put("/user/addbyphone", this::registerByPhone);
        open.put("/user/try_register", this::tryRegister);
        open.put("/user/activate_email", this::activate);
        open.put("/user/reset_passwd", this::resetPassword);
        open.put("/user/user_login", this::login);
        open.put("/user/refresh_login", this::refreshLogin);
        open.put("/user/user_logout", this::logout);
        signedIn.put("/user/modify_passwd", this::modifyPassword);
        signedIn.put("/user/modify_account", this::modifyAccount);
        signedIn.put("/user/modify_email", this::modifyEmail);
        signedIn.put("/user/modify_profile", (p, a) -> store(a.profile, p));
        signedIn.put("/user/property_set", (p, a) -> store(a.profile, p));
        signedIn.put("/user/startup_info", (p, a) -> ok().put("data", userJson(a)));
        signedIn.put("/mode/user_config_get", (p, a) -> ok().put("data", a.config));
        signedIn.put("/mode/user_config_set", this::configSet);
        signedIn.put("/user/bind_device_token", (p, a) -> pushToken(a, p.get("device_token"), true));
        signedIn.put("/user/unbind_device_token", (p, a) -> pushToken(a, p.get("device_token"), false));
        // devices (DeviceApi, DeviceManager)
        signedIn.put("/device/device_list", this::deviceList);
        signedIn.put("/device/device_add", this::deviceAdd);
        signedIn.put("/device/get_adding_devs", this::addingDevices);
        signedIn.put("/device/device_detail", (p, a) -> {
            JSONObject d = visible(a, p.get("physical_id"));
            return d == null ? fail(DEVICE_NOT_EXIST) : ok().put("data", d);
        });
        signedIn.put("/device/device_del", this::deviceDelete);
        for (String path : new String[]{"/device/user_device_set", "/device/device_modify", "/device/door_light_set",
                "/device/set_mute"}) {
            signedIn.put(path, this::deviceSet);
        }
        // sharing a device with another account (DeviceApi share_*)
        signedIn.put("/device/share_add", this::shareAdd);
        signedIn.put("/device/share_list", this::shareList);
        signedIn.put("/device/share_set", this::shareSet);
        signedIn.put("/device/share_del", (p, a) -> {
            List<String> ids = java.util.Arrays.asList(String.valueOf(p.get("ids")).split(","));
            return shares.removeIf(sh -> ids.contains(sh.optString("id")) && (a.id.equals(sh.optString("owner"))
                    || a.id.equals(sh.optString("user_id")))) ? ok() : fail(NOT_FOUND);
        });
        // device timers and plans: one list per device, schedule type (or flag) and user; each entry gets
        // what the cloud keeps of it: a schedule_id when new, its owner and user and use_on (a new entry is on),
        // kept from the entry of the same id when not sent
        signedIn.put("/device/schedule_set", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray list = jsonList(p.get("list"));
            if (list == null) {
                return fail(BAD_PARAMS);
            }
            JSONArray before = deviceSchedules.getOrDefault(scheduleKey(p), new JSONArray());
            String user = p.getOrDefault("user_id", a.id);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                JSONObject old = new JSONObject();
                for (int j = 0; j < before.length(); j++) {
                    if (entry.has("schedule_id") && before.getJSONObject(j).optString("schedule_id").equals(entry.optString("schedule_id"))) {
                        old = before.getJSONObject(j);
                    }
                }
                Object[][] kept = {{"schedule_id", "s" + nextId++}, {"schedule_owner_id", a.id},
                        {"schedule_user_id", user}, {"use_on", 1}};
                for (Object[] k : kept) {
                    if (!entry.has((String) k[0])) {
                        entry.put((String) k[0], old.has((String) k[0]) ? old.get((String) k[0]) : k[1]);
                    }
                }
            }
            deviceSchedules.put(scheduleKey(p), list);
            return ok();
        });
        // is_limit 1: an entry another account set on the asker (a limit); the account that set it has it as its own
        signedIn.put("/device/schedule_get", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray list = new JSONArray(deviceSchedules.getOrDefault(scheduleKey(p), new JSONArray()).toString());
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                entry.put("is_limit", a.id.equals(entry.optString("schedule_user_id"))
                        && !a.id.equals(entry.optString("schedule_owner_id")) ? 1 : 0);
            }
            return ok().put("data", list);
        });
        signedIn.put("/device/get_devadd_info", this::addInfo);
        signedIn.put("/device/smartlink", this::smartLink);
        // cameras joining a repeater, accessories pairing with a hub (DeviceApi startApMode, startAddRelationListen...)
        signedIn.put("/device/device_apmode", this::repeaterOpen);
        signedIn.put("/common/timezone_list", this::timeZones);
        signedIn.put("/common/timezone_get", (p, a) -> {
            String id = p.get("time_zone");
            if (id == null || !java.util.Arrays.asList(java.util.TimeZone.getAvailableIDs()).contains(id)) {
                return fail(BAD_PARAMS);
            }
            return ok().put("data", new JSONObject().put("offset_seconds", java.util.TimeZone.getTimeZone(id).getRawOffset() / 1000));
        });
        signedIn.put("/device/storage_list", this::cloudStorage);
        signedIn.put("/upgrade/devscheck", this::upgradeCheck);
        signedIn.put("/device/check_upgrade", this::upgradeCheck);
        signedIn.put("/device/device_upgrade", this::upgrade);
        // door chimes (DoorChimeFragment): the account's doorbells (types 3 and 8) may ring a device of it,
        // each while its trigger_on, kept per device, is 1
        signedIn.put("/device/dev_trigger_get", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONObject on = triggers.getOrDefault(p.get("physical_id"), new JSONObject());
            JSONArray out = new JSONArray();
            for (String id : devices.keySet()) {
                JSONObject bell = visible(a, id);
                if (bell != null && (bell.optInt("device_type") == 3 || bell.optInt("device_type") == 8)) {
                    out.put(new JSONObject().put("trigger_device_id", id).put("trigger_device_type", bell.optInt("device_type"))
                            .put("trigger_on", on.optInt(id)));
                }
            }
            return ok().put("data", out);
        });
        signedIn.put("/device/dev_trigger_set", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null || visible(a, p.get("trigger_device_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            triggers.computeIfAbsent(p.get("physical_id"), k -> new JSONObject())
                    .put(p.get("trigger_device_id"), intParam(p, "trigger_on", 0));
            return ok();
        });
        // a siren's trigger devices (TriggerDevicesFragment): kept with the chimes' triggers, answered as untrigger
        signedIn.put("/device/SL_alarmer_get", (p, a) -> {
            JSONObject on = triggers.getOrDefault(p.get("physical_id"), new JSONObject());
            JSONArray out = new JSONArray();
            for (Iterator<String> it = on.keys(); it.hasNext(); ) {
                String id = it.next();
                out.put(new JSONObject().put("trigger_physical_id", id).put("untrigger", on.optInt(id)));
            }
            return visible(a, p.get("physical_id")) == null ? fail(DEVICE_NOT_EXIST) : ok().put("data", out);
        });
        signedIn.put("/device/SL_alarmer_set", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null || visible(a, p.get("trigger_physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            triggers.computeIfAbsent(p.get("physical_id"), k -> new JSONObject())
                    .put(p.get("trigger_physical_id"), intParam(p, "trigger_on", 0));
            return ok();
        });
        // firmware state (UpdateDeviceActivity): 3 while the hardware offers another version, else 0 (up to date)
        signedIn.put("/upgrade/getst", (p, a) -> {
            JSONObject row = visible(a, p.get("physical_id"));
            if (row == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            String latest = hardware.get(p.get("physical_id")).optString("latest_version", "");
            boolean offered = !latest.isEmpty() && !latest.equals(row.optString("device_version"));
            return ok().put("data", new JSONObject().put("physical_id", p.get("physical_id"))
                    .put("state", offered ? 3 : 0).put("progress", offered ? 0 : 100));
        });
        // files uploaded in parts (voice messages, pictures) or made here (clips, alarm videos), fetched back by their url
        server.createContext("/storage/app_upload_file", this::serveUpload);
        server.createContext("/storage/get_file", this::serveStoredFile);
        server.createContext("/storage/download_file", this::serveStoredFile);
        // doorbell voice messages (DeviceMediaApi): per device {id, name, url (the uploaded file), use}
        signedIn.put("/device/mediafile_get", (p, a) -> visible(a, p.get("physical_id")) == null ? fail(DEVICE_NOT_EXIST)
                : ok().put("data", new JSONArray(media.computeIfAbsent(p.get("physical_id"), k -> new ArrayList<>()))));
        signedIn.put("/device/mediafile_add", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONObject m = new JSONObject().put("id", String.valueOf(nextId++)).put("name", p.get("name"))
                    .put("url", p.get("mid")).put("use", 0);
            media.computeIfAbsent(p.get("physical_id"), k -> new ArrayList<>()).add(m);
            return ok().put("data", m);
        });
        signedIn.put("/device/mediafile_set", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray list = new JSONArray(p.get("list"));
            for (int i = 0; i < list.length(); i++) {
                for (JSONObject m : media.getOrDefault(p.get("physical_id"), new ArrayList<>())) {
                    if (m.optString("id").equals(list.getJSONObject(i).optString("id"))) {
                        m.put("use", list.getJSONObject(i).optInt("use"));
                    }
                }
            }
            return ok();
        });
        signedIn.put("/device/mediafile_del", (p, a) -> {
            List<String> ids = java.util.Arrays.asList(String.valueOf(p.get("ids")).split(","));
            return visible(a, p.get("physical_id")) == null ? fail(DEVICE_NOT_EXIST)
                    : media.getOrDefault(p.get("physical_id"), new ArrayList<>()).removeIf(m -> ids.contains(m.optString("id")))
                    ? ok() : fail(NOT_FOUND);
        });
        // scene modes and their schedules (LoginManager, DeviceApi)
        signedIn.put("/mode/user_mode_get", (p, a) -> ok().put("data", new JSONArray(a.modes)));
        signedIn.put("/mode/user_mode_add", this::modeAdd);
        signedIn.put("/mode/device_mode_sets", this::modeSet);
        signedIn.put("/mode/device_mode_get", this::modeDevices);
        signedIn.put("/mode/device_mode_set", this::modeSwitch);
        signedIn.put("/mode/device_mode_reset", (p, a) -> {
            JSONObject mode = mode(a, p.get("mode_type"));
            if (mode == null) {
                return fail(NOT_FOUND);
            }
            mode.remove("list"); // each device answers as one left as it is (on, in a built-in mode)
            return ok();
        });
        signedIn.put("/mode/user_mode_del", (p, a) -> removeWhere(a.modes, "mode_type", p.get("mode_type")));
        signedIn.put("/mode/user_mode_schedule_get", (p, a) -> {
            JSONArray out = new JSONArray();
            for (JSONObject each : a.schedules) {
                if (p.get("mode") == null || p.get("mode").equals(each.optString("mode"))) {
                    out.put(each);
                }
            }
            return ok().put("data", out);
        });
        signedIn.put("/mode/user_mode_schedule_add", (p, a) -> {
            JSONObject row = new JSONObject().put("id", nextId++);
            a.schedules.add(row);
            return scheduleSet(row, p);
        });
        signedIn.put("/mode/user_mode_schedule_set", (p, a) -> {
            for (JSONObject each : a.schedules) {
                if (each.optString("id").equals(p.get("id"))) {
                    return scheduleSet(each, p);
                }
            }
            return fail(NOT_FOUND);
        });
        signedIn.put("/mode/user_mode_schedule_del", (p, a) -> {
            for (String id : String.valueOf(p.get("ids")).split(",")) {
                a.schedules.removeIf(each -> each.optString("id").equals(id));
            }
            return ok();
        });
        // usage reports and Play orders (OpReporter, OrderApi): orders are kept, never paid here
        signedIn.put("/app/op_report", (p, a) -> {
            a.reports.add(record("/app/op_report", p));
            return ok();
        });
        // the account's cloud-service state: 0, never subscribed (nothing is ever paid here)
        signedIn.put("/cloud/cloud_status", (p, a) -> ok().put("data", new JSONObject().put("cloud_status", 0)));
        for (String path : new String[]{"/cloud/gpa_charge", "/cloud/vdr_gpa_charge"}) {
            signedIn.put(path, this::order);
        }
        for (String path : new String[]{"/cloud/gpa_confirm", "/cloud/vdr_gpa_confirm"}) {
            signedIn.put(path, this::confirmPurchases);
        }
        for (String path : new String[]{"/cloud/gpa_order_fail", "/cloud/vdr_gpa_order_fail"}) {
            signedIn.put(path, (p, a) -> {
                a.reports.add(record(path, p));
                return p.get("order_id") == null ? fail(BAD_PARAMS) : ok();
            });
        }
        // friends (FriendApi): requests, acceptance, contact sync by version
        signedIn.put("/user/friendsearch", this::friendSearch);
        signedIn.put("/user/friendadd", this::friendAdd);
        signedIn.put("/user/friendrequest", this::friendRequests);
        signedIn.put("/user/friendaccept", this::friendAccept);
        signedIn.put("/user/frienddelete", this::friendDelete);
        signedIn.put("/user/friendmodify", this::friendModify);
        signedIn.put("/sns/friend_list", this::contactSync);
        // face recognition (FaceApi, FaceRecognitionFragment)
        signedIn.put("/face/facerecognition", (p, a) -> ok().put("data", faces(a, null)));
        signedIn.put("/face/faceinfo", (p, a) -> ok().put("data",
                faces(a, java.util.Arrays.asList(String.valueOf(p.get("people_id")).split(",")))));
        signedIn.put("/face/faceswitch", (p, a) -> {
            JSONObject row = visible(a, p.get("physical_id"));
            if (row == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            row.put("faceswitch", intParam(p, "faceswitch", 0));
            return ok();
        });
        signedIn.put("/face/facereg", this::faceRegister);
        signedIn.put("/face/facemodify", (p, a) -> {
            JSONObject person = person(a, p.get("people_id"));
            if (person == null || p.get("new_facename") == null) {
                return fail(NOT_FOUND);
            }
            person.put("face_name", p.get("new_facename"));
            return ok();
        });
        signedIn.put("/face/facedelete", this::faceDelete);
        // moments (MomentApi)
        signedIn.put("/user/snspost", this::momentPost);
        signedIn.put("/user/snscomment", this::momentComment);
        signedIn.put("/user/snsdelete", this::momentDelete);
        signedIn.put("/user/snsgetmoment", (p, a) -> {
            JSONObject m = moment(a, p.get("moment_id"));
            return m == null ? fail(NOT_FOUND) : ok().put("data", m);
        });
        signedIn.put("/user/snsnewcomment", (p, a) -> {
            JSONObject m = moment(a, p.get("moment_id"));
            return m == null ? fail(NOT_FOUND) : ok().put("data", new JSONObject()
                    .put("comment", m.getJSONArray("comment")).put("like", m.getJSONArray("like")));
        });
        signedIn.put("/user/snsalbum", this::momentAlbum);
        signedIn.put("/user/snsuserpage", this::momentPage);
        // accessories of a hub (relation_*): bound as devices of the account that name their hub
        signedIn.put("/device/add_relation_listen", (p, a) -> {
            if (visible(a, p.get("hub_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            listeningHubs.add(p.get("hub_id"));
            return ok();
        });
        signedIn.put("/device/add_relation_get", this::newAccessories);
        signedIn.put("/device/relation_bind", this::relationBind);
        // the hub's accessories that a preset can be bound to: trigger_id, free 1 when no preset is bound to it
        signedIn.put("/device/pt_preset_triggers", (p, a) -> {
            if (visible(a, p.get("hub_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray presets = presets(p.get("hub_id")), out = new JSONArray();
            for (JSONObject row : accessories(a, p.get("hub_id"))) {
                int free = 1;
                for (int i = 0; i < presets.length(); i++) {
                    free = row.optString("physical_id").equals(presets.getJSONObject(i).optString("trigger_id")) ? 0 : free;
                }
                out.put(new JSONObject(row.toString()).put("trigger_id", row.optString("physical_id")).put("free", free));
            }
            return ok().put("data", out);
        });
        // PTZ presets (pt_preset_*: by preset_name, of hub_id) and preset positions (preset_pos_*:
        // pp_id...): the lists the device reports holding, in its hardware entry, with those saved on it (presets, positions)
        signedIn.put("/device/pt_preset_get", (p, a) -> visible(a, p.get("hub_id")) == null ? fail(DEVICE_NOT_EXIST)
                : ok().put("data", presets(p.get("hub_id"))));
        signedIn.put("/device/pt_preset_set", (p, a) -> {
            if (visible(a, p.get("hub_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray presets = reported(p.get("hub_id"), "presets");
            for (int i = presets.length() - 1; i >= 0; i--) {
                if (presets.getJSONObject(i).optString("preset_name").equals(p.get("preset_name"))) {
                    if ("del".equals(p.get("op_type"))) {
                        presets.remove(i);
                    } else {
                        presets.getJSONObject(i).put("preset_on", value(p.get("preset_on")));
                    }
                    return ok();
                }
            }
            return fail(NOT_FOUND);
        });
        signedIn.put("/device/preset_pos_list", (p, a) -> visible(a, p.get("physical_id")) == null ? fail(DEVICE_NOT_EXIST)
                : ok().put("data", positions(p.get("physical_id"))));
        signedIn.put("/device/preset_pos_change", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray positions = positions(p.get("physical_id"));
            List<String> ids = java.util.Arrays.asList(String.valueOf(p.get("pp_ids")).split(","));
            for (int i = positions.length() - 1; i >= 0; i--) {
                int at = ids.indexOf(positions.getJSONObject(i).optString("pp_id"));
                if ("delete".equals(p.get("op_type")) && at >= 0) {
                    positions.remove(i);
                } else if ("reorder".equals(p.get("op_type")) && at >= 0) {
                    positions.getJSONObject(i).put("pp_index", String.valueOf(at));
                }
            }
            return ok();
        });
        signedIn.put("/device/relation_list", (p, a) -> {
            JSONArray out = new JSONArray();
            for (JSONObject row : accessories(a, p.get("hub_id"))) {
                if (p.get("passive_id") == null || p.get("passive_id").equals(row.optString("physical_id"))) {
                    out.put(row);
                }
            }
            return ok().put("addition", out.length()).put("data", out);
        });
        // settings of devices behind a hub (DeviceApi.setHubDevicesById): into their rows and the hub row's passive_device entries
        signedIn.put("/device/relation_set", (p, a) -> {
            List<JSONObject> rows = accessories(a, p.get("hub_id"));
            JSONObject hub = visible(a, p.get("hub_id"));
            JSONArray passive = hub == null ? null : hub.optJSONArray("passive_device");
            for (int j = 0; passive != null && j < passive.length(); j++) {
                rows.add(passive.getJSONObject(j));
            }
            JSONArray list = jsonList(p.get("list"));
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                for (JSONObject row : rows) {
                    if (row.optString("physical_id").equals(entry.optString("physical_id"))) {
                        for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
                            String key = it.next();
                            row.put(key, entry.get(key));
                        }
                    }
                }
            }
            return list == null ? fail(BAD_PARAMS) : ok();
        });
        // a lock's fingerprints (see fingers: enrolled and deleted on its hub); op 2 names them
        signedIn.put("/device/lock_finger_list", (p, a) -> {
            JSONObject lock = visible(a, p.get("physical_id"));
            return lock == null ? fail(DEVICE_NOT_EXIST) : ok().put("data", fingers(lock));
        });
        signedIn.put("/device/lock_finger_set", (p, a) -> {
            JSONObject lock = visible(a, p.get("physical_id"));
            JSONArray list = jsonList(p.get("list"));
            if (lock == null || list == null) {
                return fail(lock == null ? DEVICE_NOT_EXIST : BAD_PARAMS);
            }
            JSONArray mine = fingers(lock);
            for (int i = 0; i < list.length(); i++) {
                for (int j = 0; j < mine.length(); j++) {
                    if (mine.getJSONObject(j).optString("finger_id").equals(list.getJSONObject(i).optString("finger_id"))) {
                        mine.getJSONObject(j).put("finger_name", list.getJSONObject(i).optString("finger_name"));
                    }
                }
            }
            return ok();
        });
        // a sensor's history of one flag (1 temperature, 2 humidity) between start_time and end_time, one
        // page: type 2 the readings, any other type one entry a day (the device's day) with its mean, max and min
        signedIn.put("/device/pivot_weather_list", (p, a) -> {
            JSONObject device = visible(a, p.get("physical_id"));
            if (device == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            int type = intParam(p, "type", 2);
            java.text.SimpleDateFormat dayOf = new java.text.SimpleDateFormat("yyyyMMdd");
            dayOf.setTimeZone(java.util.TimeZone.getTimeZone(device.optString("time_zone", "UTC")));
            Map<String, JSONObject> days = new LinkedHashMap<>();
            JSONArray all = new JSONArray();
            for (JSONObject r : readings) {
                long time = r.getLong("time");
                if (r.optString("physical_id").equals(p.get("physical_id")) && r.getInt("flag") == intParam(p, "flag", -1)
                        && time >= longParam(p, "start_time", 0) && time <= longParam(p, "end_time", Long.MAX_VALUE)) {
                    double v = r.getDouble("value");
                    String key = dayOf.format(new java.util.Date(time * 1000));
                    JSONObject day = days.get(key);
                    if (type == 2) {
                        all.put(new JSONObject(r.toString()).put("type", type));
                    } else if (day == null) {
                        days.put(key, new JSONObject(r.toString()).put("type", type).put("max_value", v).put("min_value", v)
                                .put("sum", v).put("count", 1));
                    } else {
                        day.put("time", Math.max(time, day.getLong("time"))).put("count", day.getInt("count") + 1)
                                .put("sum", day.getDouble("sum") + v).put("max_value", Math.max(v, day.getDouble("max_value")))
                                .put("min_value", Math.min(v, day.getDouble("min_value")));
                    }
                }
            }
            for (JSONObject day : days.values()) {
                all.put(day.put("value", day.getDouble("sum") / day.getInt("count")));
                day.remove("sum");
                day.remove("count");
            }
            JSONArray page = new JSONArray();
            for (int i = intParam(p, "start", 0); i < all.length() && page.length() < intParam(p, "count", all.length()); i++) {
                page.put(all.get(i));
            }
            return ok().put("addition", all.length()).put("data", page);
        });
        // Alexa account linking: the consent page hands back the state given here
        for (String path : new String[]{"/alexa/alexa_app_url", "/alexa/fallback_url"}) {
            signedIn.put(path, (p, a) -> {
                String state = "s" + nextId++;
                alexaStates.put(state, a.id);
                return ok().put("data", new JSONObject().put("url", url() + "/alexa/consent?state=" + state));
            });
        }
        signedIn.put("/alexa/link_account", (p, a) -> {
            if (!a.id.equals(alexaStates.remove(String.valueOf(p.get("state")))) || p.get("code") == null) {
                return fail(BAD_PARAMS);
            }
            alexaLinked.add(a.id);
            return ok();
        });
        signedIn.put("/alexa/status", (p, a) -> ok().put("data", new JSONObject().put("accountLink",
                new JSONObject().put("status", alexaLinked.contains(a.id) ? "LINKED" : "NOT_LINKED"))));
        signedIn.put("/alexa/unlink_account", (p, a) -> alexaLinked.remove(a.id) ? ok() : fail(NOT_FOUND));
        // alarms (AlarmApi)
        signedIn.put("/message/search", this::alarmSearch);
        signedIn.put("/message/delete", this::alarmDelete);
        signedIn.put("/message/update", this::alarmUpdate);
        // video clips (MusicApi.requestClip): the request is kept and answered with its id; the
        // clip is made after that (makeClip) and announced by the access server (msg_type 6)
        signedIn.put("/device/video_clip", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONObject clip = record("/device/video_clip", p).put("clip_id", "clip" + nextId++);
            clips.add(clip);
            makeClip(clip);
            return ok().put("clip_id", clip.getString("clip_id"));
        });
        // irrigation controllers (part irrig): the zones ("hole_list") and schedules ("water_schedules")
        // that the controller's hardware entry reports; a zone's watering and enabled are set here, and
        // each watering started becomes the controller's alarm (type 35), which /message/search lists
        signedIn.put("/device/irrigation_hole_list", (p, a) -> irrigationHoles(a, p) == null ? fail(DEVICE_NOT_EXIST)
                : ok().put("data", irrigationHoles(a, p)));
        signedIn.put("/device/irrigation_schedule_list", (p, a) -> irrigationHoles(a, p) == null ? fail(DEVICE_NOT_EXIST)
                : ok().put("data", reported(p.get("physical_id"), "water_schedules")));
        signedIn.put("/device/irrigation_hole_set", (p, a) -> {
            JSONArray holes = irrigationHoles(a, p);
            for (int i = 0; holes != null && i < holes.length(); i++) {
                JSONObject hole = holes.getJSONObject(i);
                if (hole.optInt("hole_id") != intParam(p, "hole_id", -1)) {
                    continue;
                }
                if (p.containsKey("enabled")) {
                    hole.put("enabled", intParam(p, "enabled", 0));
                }
                if (p.containsKey("watering")) {
                    hole.put("watering", intParam(p, "watering", 0));
                    String hub = p.get("hub_id");
                    if (hole.getInt("watering") == 1) {
                        JSONObject alarm = new JSONObject().put("alarm_type", 35).put("hole_name", hole.optString("name"))
                                .put("watering_time", hole.optInt("default_time", 10));
                        addAlarm(hub != null ? hub : p.get("physical_id"), hub != null ? alarm.put("passive_id", p.get("physical_id")) : alarm);
                    }
                }
                return ok();
            }
            return fail(holes == null ? DEVICE_NOT_EXIST : NOT_FOUND);
        });
    }

    /** The zones of an irrigation controller that is the account's (bound, or behind its hub), else null. */
    private JSONArray irrigationHoles(Account a, Map<String, String> p) throws JSONException {
        String id = p.get("physical_id");
        return id != null && a.id.equals(owners.get(id)) && hardware.containsKey(id) ? reported(id, "hole_list") : null;
    }

    private final List<JSONObject> clips = new ArrayList<>();

    /** The clip requests made so far: physical_id, start_time, time_length, attach_osd, clip_id, video_url. */
    public synchronized List<JSONObject> clips() {
        return new ArrayList<>(clips);
    }

    /**
     * Makes a requested clip on its own thread, at the soonest a second after it is asked for (so
     * after the answer that carries its id): its video, time_length seconds long, is kept at its
     * video_url, then the access server announces it to the app through the device SDK stand-in
     * (com.libcore.ClientCore, common message type 6), as the app's service reads it.
     */
    private void makeClip(JSONObject clip) throws JSONException {
        String address = url() + "/clips/" + clip.getString("clip_id") + ".mp4";
        clip.put("video_url", address);
        int seconds = Integer.parseInt(clip.optString("time_length", "1"));
        String physicalId = clip.getString("physical_id");
        JSONObject done = new JSONObject().put("clip_id", clip.getString("clip_id")).put("status", 0)
                .put("physical_id", physicalId).put("picture_url", "").put("video_url", address)
                .put("clip_name", clip.optString("clip_name"));
        Thread maker = new Thread(() -> {
            try {
                Thread.sleep(1000);
                keepFile(address, video(seconds));
                com.libcore.ClientCore.serverMessage(physicalId, 6, done);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "cloud-clip");
        maker.setDaemon(true);
        maker.start();
    }

    // ------------------------------------------------------------------ stored files: clips, alarm videos

    /** Keeps a file that the app fetches by its address from /storage/get_file or /storage/download_file (token, url). */
    private synchronized void keepFile(String address, byte[] content) {
        storedFiles.put(address, content);
    }

    /**
     * A video of that many seconds as a camera records it: H.264 in MP4 (JCodec), one frame a
     * second of a solid green, the colour of the device SDK stand-in's recorded streams.
     */
    static byte[] video(int seconds) {
        try {
            java.io.File file = java.io.File.createTempFile("video", ".mp4");
            try {
                try (org.jcodec.common.io.SeekableByteChannel out = org.jcodec.common.io.NIOUtils.writableChannel(file)) {
                    org.jcodec.api.SequenceEncoder encoder = org.jcodec.api.SequenceEncoder.createWithFps(out,
                            org.jcodec.common.model.Rational.R(1, 1));
                    org.jcodec.common.model.Picture frame = org.jcodec.common.model.Picture.create(320, 180,
                            org.jcodec.common.model.ColorSpace.RGB);
                    byte[] rgb = frame.getPlaneData(0); // JCodec keeps each value less 128
                    for (int i = 0; i < rgb.length; i += 3) {
                        rgb[i] = -128;
                        rgb[i + 1] = 127;
                        rgb[i + 2] = -128;
                    }
                    for (int i = 0; i < Math.max(1, seconds); i++) {
                        encoder.encodeNativeFrame(frame);
                    }
                    encoder.finish();
                }
                return java.nio.file.Files.readAllBytes(file.toPath());
            } finally {
                file.delete();
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject sendCode(String target) throws JSONException {
        return sendCode(target, 6);
    }

    /** A code of that many digits (the simple-layout activation screen has four boxes). */
    private JSONObject sendCode(String target, int digits) throws JSONException {
        if (target == null || target.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        String verifyId = "v" + nextId++;
        String code = String.format("%0" + digits + "d", random.nextInt((int) Math.pow(10, digits)));
        codes.put(verifyId, new Code(target, code));
        inbox.put(target, code);
        return ok().put("verify_id", verifyId).put("data", new JSONObject().put("verify_id", verifyId));
    }

    /** E-mail: a reset code for an account. Phone: verify_type 1 registers, 2 resets. */
    private JSONObject forgetPassword(Map<String, String> p, Account a) throws JSONException {
        String email = p.get("email");
        boolean reset = email != null || "2".equals(p.get("verify_type"));
        String target = email != null ? email : phoneKey(p.get("phone_region"), p.get("phone_number"));
        if (reset && findAccount(email, p.get("phone_region"), p.get("phone_number")) == null) {
            return fail(NO_ACCOUNT);
        }
        return sendCode(target);
    }

    /** The code entry that verify_id and verify_code name, or null when they don't match. */
    private Code checkCode(Map<String, String> p) {
        Code c = codes.get(p.get("verify_id"));
        return c != null && c.code.equals(p.get("verify_code")) ? c : null;
    }

    private JSONObject register(Map<String, String> p, Account a) throws JSONException {
        String email = p.get("email");
        String target = email != null ? email : phoneKey(p.get("phone_region"), p.get("phone_number"));
        Code c = checkCode(p);
        if (c == null || !c.target.equals(target)) {
            return fail(BAD_CODE);
        }
        if (findAccount(email, p.get("phone_region"), p.get("phone_number")) != null) {
            return fail(ACCOUNT_EXISTS);
        }
        codes.remove(p.get("verify_id"));
        Account created = newAccount();
        created.email = email == null ? "" : email;
        if (email == null) {
            created.phoneRegion = p.get("phone_region");
            created.phone = p.get("phone_number");
        }
        created.password = p.get("password");
        store(created.profile, p);
        return ok().put("data", userJson(created));
    }

    /** Phone sign-up with the code sent by forget_passwd (verify_type 1); no verify_id. */
    private JSONObject registerByPhone(Map<String, String> p, Account a) throws JSONException {
        String target = phoneKey(p.get("phone_region"), p.get("phone_num"));
        String code = p.get("verify_code");
        if (code == null || !code.equals(inbox.get(target))) {
            return fail(BAD_CODE);
        }
        if (findAccount(null, p.get("phone_region"), p.get("phone_num")) != null) {
            return fail(ACCOUNT_EXISTS);
        }
        inbox.remove(target);
        Account created = newAccount();
        created.phoneRegion = p.get("phone_region");
        created.phone = p.get("phone_num");
        created.password = p.get("password");
        return ok();
    }

    /** Simple-layout sign-up: keeps the account pending and sends the activation code. */
    private JSONObject tryRegister(Map<String, String> p, Account a) throws JSONException {
        String email = p.get("email");
        if (email == null || email.isEmpty() || p.get("password") == null) {
            return fail(BAD_PARAMS);
        }
        if (findAccount(email, null, null) != null) {
            return fail(ACCOUNT_EXISTS);
        }
        Account waiting = pending.get(email);
        if (waiting == null) {
            waiting = new Account("u" + nextId++);
            waiting.email = email;
            pending.put(email, waiting);
        }
        waiting.password = p.get("password");
        return sendCode(email, 4);
    }

    private JSONObject activate(Map<String, String> p, Account a) throws JSONException {
        Code c = checkCode(p);
        Account waiting = c == null ? null : pending.remove(c.target);
        if (waiting == null) {
            return fail(BAD_CODE);
        }
        codes.remove(p.get("verify_id"));
        accounts.put(waiting.id, waiting);
        return ok();
    }

    private JSONObject resetPassword(Map<String, String> p, Account a) throws JSONException {
        Code c = checkCode(p);
        if (c == null || (p.get("email") != null && !p.get("email").equals(c.target))) {
            return fail(BAD_CODE);
        }
        Account target = null;
        for (Account each : accounts.values()) {
            if (c.target.equals(each.email) || c.target.equals(phoneKey(each.phoneRegion, each.phone))) {
                target = each;
            }
        }
        if (target == null || p.get("password") == null) {
            return fail(NO_ACCOUNT);
        }
        codes.remove(p.get("verify_id"));
        target.password = p.get("password");
        endSessions(target);
        return ok();
    }

    private JSONObject login(Map<String, String> p, Account a) throws JSONException {
        Account found = findAccount(p.get("email"), p.get("phone_region"), p.get("phone_number"));
        if (found == null) {
            return fail(NO_ACCOUNT);
        }
        if (!found.password.equals(p.get("password"))) {
            return fail(BAD_PASSWORD);
        }
        JSONObject second = securityStep(found, p);
        if (second != null) {
            return second;
        }
        found.loginCert = UUID.randomUUID().toString();
        return session(found, p);
    }

    /**
     * Two-factor sign-in (profile enable_2fa 1 and a security_email): without a code, the answer is 401
     * with the address and a new code's verify_id; a wrong code is refused (BAD_CODE); null lets the sign-in on.
     */
    private JSONObject securityStep(Account a, Map<String, String> p) throws JSONException {
        String mail = a.profile.optString("security_email");
        if (a.profile.optInt("enable_2fa") != 1 || mail.isEmpty()) {
            return null;
        }
        Code c = checkCode(p);
        if (c != null && c.target.equals(mail)) {
            codes.remove(p.get("verify_id"));
            return null;
        }
        if (p.get("verify_code") != null && !p.get("verify_code").isEmpty()) {
            return fail(BAD_CODE);
        }
        String verifyId = sendCode(mail).getString("verify_id");
        return fail("401").put("security_email", mail).put("verify_id", verifyId);
    }

    /** Sign-in again with the login_cert of an earlier sign-in (auto-login, loginByPhone). */
    private JSONObject refreshLogin(Map<String, String> p, Account a) throws JSONException {
        String cert = p.get("login_cert");
        for (Account each : accounts.values()) {
            if (cert != null && cert.equals(each.loginCert)) {
                return session(each, p);
            }
        }
        return fail(CERT_EXPIRED);
    }

    /** A new sign-in; it asks for the forced release only of an app older than it (client_version). */
    private JSONObject session(Account a, Map<String, String> p) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.id);
        boolean upgrade = releaseForced && newer(release.getString("version_name"), p.getOrDefault("client_version", ""));
        return ok().put("token", token).put("login_cert", a.loginCert).put("data", userJson(a))
                .put("timezone_version", java.time.zone.ZoneRulesProvider.getVersions("UTC").lastKey())
                .put("host_list", hostsTable()).put("force_upgrade", upgrade ? 1 : 0);
    }

    /** Whether a release's version is newer than the app's, both written as the app writes them: numbers
     * between dots (or underscores) compared in turn, so "1.10" is newer than "1.9"; a missing or unreadable part is 0. */
    private static boolean newer(String release, String app) {
        String[] a = release.split("[._]"), b = app.split("[._]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long diff = versionPart(a, i) - versionPart(b, i);
            if (diff != 0) {
                return diff > 0;
            }
        }
        return false;
    }

    private static long versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject logout(Map<String, String> p, Account a) throws JSONException {
        tokens.remove(p.get("tokenid")); // the old platform's sign-out (part oldplat) names its token tokenid
        String id = tokens.remove(p.get("token"));
        if (id != null) {
            accounts.get(id).loginCert = null;
        }
        return ok();
    }

    /** A new password ends the session that changed it and answers the new one's token (new_token). */
    private JSONObject modifyPassword(Map<String, String> p, Account a) throws JSONException {
        if (!a.password.equals(p.get("oldpassword"))) {
            return fail(BAD_PASSWORD);
        }
        if (p.get("password") == null || p.get("password").isEmpty()) {
            return fail(BAD_PARAMS);
        }
        a.password = p.get("password");
        tokens.remove(p.get("token"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.id);
        return ok().put("new_token", token);
    }

    private JSONObject modifyAccount(Map<String, String> p, Account a) throws JSONException {
        if (!a.password.equals(p.get("password"))) {
            return fail(BAD_PASSWORD);
        }
        if (findAccount(p.get("email"), null, null) != null) {
            return fail(ACCOUNT_EXISTS);
        }
        a.email = p.get("email");
        return ok();
    }

    /** A code to the new contact or security address; the address is kept in the profile. */
    private JSONObject modifyEmail(Map<String, String> p, Account a) throws JSONException {
        String key = p.containsKey("security_email") ? "security_email" : "contact_email";
        a.profile.put(key, p.get(key));
        return sendCode(p.get(key));
    }

    private JSONObject pushToken(Account a, String token, boolean bind) throws JSONException {
        if (token == null || token.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        a.pushTokens.remove(token);
        if (bind) {
            a.pushTokens.add(token);
        }
        return ok();
    }

    private Account newAccount() {
        Account a = new Account("u" + nextId++);
        accounts.put(a.id, a);
        return a;
    }

    private Account findAccount(String email, String region, String phone) {
        for (Account a : accounts.values()) {
            if (email != null ? email.equalsIgnoreCase(a.email)
                    : phone != null && phone.equals(a.phone) && (region == null || region.equals(a.phoneRegion))) {
                return a;
            }
        }
        return null;
    }

    private void endSessions(Account a) {
        tokens.values().removeIf(a.id::equals);
        a.loginCert = null;
    }

    private JSONObject userJson(Account a) throws JSONException {
        JSONObject u = new JSONObject(a.profile.toString());
        u.put("id", a.id).put("email", a.email).put("phone_region", a.phoneRegion).put("phone_number", a.phone)
                .put("username", username(a))
                .put("account_type", 0).put("mode_config", a.config).put("enable_2fa", a.profile.optInt("enable_2fa"));
        return u;
    }

    /** The account's name as the client shows it: its e-mail, else its phone. */
    private static String username(Account a) {
        return a.email.isEmpty() ? phoneKey(a.phoneRegion, a.phone) : a.email;
    }

    /** Keeps every field but the token and the request's bookkeeping. */
    private JSONObject store(JSONObject into, Map<String, String> p) throws JSONException {
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!BOOKKEEPING.contains(e.getKey())) {
                into.put(e.getKey(), value(e.getValue()));
            }
        }
        return ok();
    }

    private static final List<String> BOOKKEEPING = java.util.Arrays.asList("token", "password", "verify_id",
            "verify_code", "client", "client_version", "client_uuid", "platform", "language", "cid", "app_version",
            "physical_id", "dev_type", "device_type", "clienttype", "version", "email", "phone_region", "phone_number");

    // ------------------------------------------------------------------ devices

    private void knowHardware(JSONObject info) {
        synchronized (this) {
            String id = info.optString("device_id", info.optString("physical_id"));
            hardware.put(id, info);
            pairing.put(id, true);
        }
    }

    /** A new row for a known device: what the hardware reports, then the add request's fields. */
    private JSONObject bind(Account a, String physicalId, JSONObject fields) throws JSONException {
        JSONObject hw = hardware.get(physicalId);
        JSONObject row = new JSONObject();
        row.put("physical_id", physicalId);
        row.put("device_type", hw.optInt("dev_type", hw.optInt("device_type")));
        row.put("device_name", hw.optString("dev_name", physicalId));
        row.put("device_channel", hw.optInt("channel_count", 1));
        row.put("device_mac", hw.optString("device_mac"));
        row.put("device_model", hw.optString("device_model"));
        row.put("device_version", hw.optString("device_version"));
        if (hw.has("time_zone")) {
            row.put("time_zone", hw.optString("time_zone")); // the zone the device reports; the add request's comes after
        }
        row.put("device_online", 1);
        row.put("device_status", 1);
        row.put("device_on", 1);
        row.put("id", nextId++);
        row.put("create_time", System.currentTimeMillis() / 1000);
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!"local_pwd".equals(key) && !fields.optString(key).isEmpty()) {
                row.put(key, fields.get(key));
            }
        }
        row.put("is_owner", 1);
        row.put("owner_id", a.id);
        com.libcore.ClientCore.nameDevice(physicalId, row.getString("device_name"));
        devices.put(physicalId, row);
        owners.put(physicalId, a.id);
        pairing.remove(physicalId);
        return row;
    }

    /** The account's row of a bound device, or null when it is not the account's. */
    private JSONObject visible(Account a, String physicalId) {
        return a.id.equals(owners.get(physicalId)) ? devices.get(physicalId) : null;
    }

    /** The row the account sees: its own device, or a copy marked shared (is_owner 0) for a
     * device another account shares with it and keeps switched on. */
    private JSONObject listed(Account a, String physicalId) {
        JSONObject own = visible(a, physicalId);
        if (own != null) {
            return own;
        }
        for (JSONObject sh : shares) {
            if (sh.optString("physical_id").equals(physicalId) && a.id.equals(sh.optString("user_id"))
                    && sh.optInt("share_on") == 1 && devices.containsKey(physicalId)) {
                try {
                    return new JSONObject(devices.get(physicalId).toString()).put("is_owner", 0)
                            .put("from_email", accounts.get(sh.optString("owner")).email)
                            .put("permission", sh.optString("permission")).put("share_desc", sh.optString("share_desc"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** Shares own devices: type 0 to an e-mail, 1 to a user id, 2 to a phone number. */
    private JSONObject shareAdd(Map<String, String> p, Account a) throws JSONException {
        JSONArray list;
        try {
            list = new JSONArray(p.get("list"));
        } catch (JSONException | NullPointerException e) {
            return fail(BAD_PARAMS);
        }
        List<JSONObject> made = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String to = entry.optString("share_to");
            int type = entry.optInt("type");
            Account target = type == 1 ? accounts.get(to) : type == 0 ? findAccount(to, null, null) : findAccount(null, null, to);
            if (visible(a, entry.optString("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            if (target == null || target == a) {
                return fail(NO_ACCOUNT);
            }
            made.add(new JSONObject().put("id", nextId++).put("physical_id", entry.optString("physical_id"))
                    .put("owner", a.id).put("user_id", target.id).put("to_email", target.email)
                    .put("to_phone", target.phone).put("friend_name", target.email.isEmpty() ? target.phone : target.email)
                    .put("permission", entry.optString("permission")).put("share_desc", entry.optString("share_desc"))
                    .put("share_on", 1));
        }
        shares.addAll(made);
        return ok();
    }

    /** Shares of the account's devices and shares to it, one device or all. is_owner tells the state of the
     * share's receiver (SharingInfo.USER_TYPE_*): 0, accepted, for every share here, as shares take effect at once. */
    private JSONObject shareList(Map<String, String> p, Account a) throws JSONException {
        String device = p.get("physical_id");
        JSONArray all = new JSONArray();
        for (JSONObject sh : shares) {
            boolean mine = a.id.equals(sh.optString("owner"));
            if ((mine || a.id.equals(sh.optString("user_id"))) && (device == null || device.equals(sh.optString("physical_id")))) {
                all.put(new JSONObject(sh.toString()).put("is_owner", 0)
                        .put("from_email", accounts.get(sh.optString("owner")).email));
            }
        }
        int start = intParam(p, "start", 0);
        int count = intParam(p, "count", all.length());
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && i < start + count; i++) {
            page.put(all.get(i));
        }
        return ok().put("addition", all.length()).put("data", page);
    }

    /** The owner switches a share off (type 6) or on (type 7), or sets its permission. */
    private JSONObject shareSet(Map<String, String> p, Account a) throws JSONException {
        for (JSONObject sh : shares) {
            if (sh.optString("id").equals(p.get("id")) && a.id.equals(sh.optString("owner"))) {
                if ("6".equals(p.get("type")) || "7".equals(p.get("type"))) {
                    sh.put("share_on", "7".equals(p.get("type")) ? 1 : 0);
                }
                if (p.get("permission") != null) {
                    sh.put("permission", p.get("permission"));
                }
                return ok();
            }
        }
        return fail(NOT_FOUND);
    }

    private JSONObject deviceList(Map<String, String> p, Account a) throws JSONException {
        List<String> only = p.containsKey("physical_ids") ? java.util.Arrays.asList(p.get("physical_ids").split(",")) : null;
        String types = p.get("device_types");
        JSONArray all = new JSONArray();
        for (Map.Entry<String, JSONObject> e : devices.entrySet()) {
            JSONObject row = listed(a, e.getKey());
            if (row != null && (only == null || only.contains(e.getKey())) && !inPassive(row)
                    && (types == null || types.equals(String.valueOf(row.optInt("device_type"))))) {
                all.put(currentReadings(row));
            }
        }
        int start = intParam(p, "start", 0);
        int count = intParam(p, "count", all.length());
        JSONArray page = new JSONArray();
        for (int i = start; i < all.length() && i < start + count; i++) {
            page.put(all.get(i));
        }
        return ok().put("addition", all.length()).put("data", page);
    }

    /** Whether the row's hub, not an NVR (type 1, 2), holds it in its passive_device: the app lists such an
     * accessory from there (DeviceListLoader.expandItem), so it is no row of its own. */
    private boolean inPassive(JSONObject row) {
        JSONObject hub = devices.get(row.optString("hub_id"));
        JSONArray subs = hub == null || hub.optInt("device_type") == 1 || hub.optInt("device_type") == 2
                ? null : hub.optJSONArray("passive_device");
        for (int i = 0; subs != null && i < subs.length(); i++) {
            if (row.optString("physical_id").equals(subs.optJSONObject(i).optString("physical_id"))) {
                return true;
            }
        }
        return false;
    }

    /** A sensor's row with what it reads now (temperature_humidity_list: its newest reading of each flag, as
     * type and value); the row itself when it has no readings. */
    private JSONObject currentReadings(JSONObject row) throws JSONException {
        Map<Integer, JSONObject> newest = new java.util.TreeMap<>();
        for (JSONObject r : readings) {
            JSONObject last = newest.get(r.getInt("flag"));
            if (r.optString("physical_id").equals(row.optString("physical_id")) && (last == null || r.getLong("time") >= last.getLong("time"))) {
                newest.put(r.getInt("flag"), r);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject r : newest.values()) {
            list.put(new JSONObject().put("type", r.getInt("flag")).put("value", r.getDouble("value")));
        }
        return newest.isEmpty() ? row : new JSONObject(row.toString()).put("temperature_humidity_list", list);
    }

    /** Binds each listed device: one entry per device with its own result. */
    private JSONObject deviceAdd(Map<String, String> p, Account a) throws JSONException {
        JSONArray list;
        try {
            list = new JSONArray(p.get("list"));
        } catch (JSONException | NullPointerException e) {
            return fail(BAD_PARAMS);
        }
        JSONArray out = new JSONArray();
        int added = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String id = entry.optString("physical_id");
            String owner = owners.get(id);
            JSONObject row;
            if (!hardware.containsKey(id)) {
                row = new JSONObject().put("physical_id", id).put("result", DEVICE_NOT_EXIST);
            } else if (owner != null && !owner.equals(a.id)) {
                row = new JSONObject().put("physical_id", id).put("result", DEVICE_TAKEN);
            } else {
                row = new JSONObject(bind(a, id, entry).toString()).put("result", "ok");
                added++;
            }
            out.put(row);
        }
        JSONObject reply = added > 0 || list.length() == 0 ? ok()
                : fail(out.getJSONObject(0).getString("result"));
        return reply.put("data", out);
    }

    /** Devices announcing themselves for adding: state 0 free, 1 already this account's, 2 another's. */
    private JSONObject addingDevices(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : pairing.keySet()) {
            JSONObject hw = hardware.get(id);
            String owner = owners.get(id);
            out.put(new JSONObject().put("physical_id", id)
                    .put("device_type", hw.optInt("dev_type", hw.optInt("device_type")))
                    .put("pic_url", hw.optString("pic_url"))
                    .put("device_state", owner == null ? 0 : owner.equals(a.id) ? 1 : 2));
        }
        return ok().put("addition", out.length()).put("data", out);
    }

    /** Removes own devices (with their alarms and shares), or ends shares to the account. */
    private JSONObject deviceDelete(Map<String, String> p, Account a) throws JSONException {
        String ids = p.get("physical_ids");
        if (ids == null || ids.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        for (String id : ids.split(",")) {
            if (listed(a, id) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
        }
        for (String id : ids.split(",")) {
            if (visible(a, id) == null) {
                shares.removeIf(sh -> id.equals(sh.optString("physical_id")) && a.id.equals(sh.optString("user_id")));
                continue;
            }
            devices.remove(id);
            owners.remove(id);
            alarms.removeIf(alarm -> id.equals(alarm.optString("physical_id")));
            shares.removeIf(sh -> id.equals(sh.optString("physical_id")));
        }
        return ok();
    }

    /** Settings of a device: every field sent is kept in its row, which the list returns. */
    private JSONObject deviceSet(Map<String, String> p, Account a) throws JSONException {
        JSONObject row = visible(a, p.get("physical_id"));
        if (row == null) {
            return fail(DEVICE_NOT_EXIST);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!BOOKKEEPING.contains(e.getKey())) {
                row.put(e.getKey(), value(e.getValue()));
            }
        }
        com.libcore.ClientCore.nameDevice(p.get("physical_id"), row.optString("device_name"));
        return ok();
    }

    private static String scheduleKey(Map<String, String> p) {
        String type = p.containsKey("schedule_type") ? p.get("schedule_type") : p.get("flag");
        return p.get("physical_id") + "|" + type + "|" + p.getOrDefault("user_id", "");
    }

    /** How a device model (or the device with that id) is added: its hardware's "add_mode"
     * (2, the LAN search, when it names none), with a one-time adding token for the account. */
    private JSONObject addInfo(Map<String, String> p, Account a) throws JSONException {
        if (p.get("physical_id") == null && p.get("device_model") == null) {
            // a device not known yet (Wi-Fi set-up by QR code or hotspot): only the adding token
            String addingToken = "at" + nextId++;
            addingTokens.put(addingToken, a.id);
            return ok().put("data", new JSONObject().put("adding_token", addingToken));
        }
        JSONObject hw = hardware.get(String.valueOf(p.get("physical_id")));
        for (JSONObject each : hardware.values()) {
            if (hw == null && p.get("device_model") != null && p.get("device_model").equals(each.optString("device_model"))) {
                hw = each;
            }
        }
        if (hw == null) {
            return fail(DEVICE_NOT_EXIST);
        }
        String addingToken = "at" + nextId++;
        addingTokens.put(addingToken, a.id);
        return ok().put("data", new JSONObject().put("add_mode", hw.optInt("add_mode", 2))
                .put("adding_token", addingToken).put("is_support_5G", hw.optInt("is_support_5G", 0))
                .put("product_url", hw.optString("product_url")));
    }

    /** A repeater (or camera hub) opens its own network for device_count cameras: the cameras announcing
     * themselves and still free join it, each one more channel (passive_device) of the repeater. */
    private JSONObject repeaterOpen(Map<String, String> p, Account a) throws JSONException {
        JSONObject repeater = visible(a, p.get("physical_id"));
        if (repeater == null) {
            return fail(DEVICE_NOT_EXIST);
        }
        int wanted = intParam(p, "device_count", 1);
        for (String id : new ArrayList<>(pairing.keySet())) {
            if (wanted > 0 && !owners.containsKey(id) && !hardware.get(id).has("hub_accessory")) {
                joinHub(a, repeater, id, hardware.get(id).optString("dev_name", id), hardware.get(id).optInt("dev_type"));
                wanted--;
            }
        }
        return ok().put("data", new JSONArray());
    }

    /** A new sub-device of a hub or repeater: its row in passive_device, one channel more. */
    private void joinHub(Account a, JSONObject hub, String id, String name, int type) throws JSONException {
        JSONArray subs = hub.optJSONArray("passive_device");
        if (subs == null) {
            subs = new JSONArray();
            hub.put("passive_device", subs);
        }
        subs.put(new JSONObject().put("physical_id", id).put("device_name", name).put("device_type", type)
                .put("hub_id", hub.getString("physical_id")).put("channel_id", subs.length()).put("device_online", 1));
        hub.put("device_channel", subs.length());
        owners.put(id, a.id);
        pairing.remove(id);
    }

    /** Devices that heard the phone's Wi-Fi broadcast: those announcing themselves and still free. */
    private JSONObject smartLink(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : pairing.keySet()) {
            if (!owners.containsKey(id)) {
                JSONObject hw = hardware.get(id);
                out.put(new JSONObject().put("physical_id", id).put("device_type", hw.optInt("dev_type", hw.optInt("device_type")))
                        .put("device_model", hw.optString("device_model")));
            }
        }
        return ok().put("data", out);
    }

    /** The JDK's time-zone table, in the form TimeZoneItem reads. */
    private JSONObject timeZones(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : java.util.TimeZone.getAvailableIDs()) {
            java.util.TimeZone tz = java.util.TimeZone.getTimeZone(id);
            int minutes = Math.abs(tz.getRawOffset()) / 60000;
            String offset = String.format("%s%02d:%02d", tz.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60);
            String name = tz.getDisplayName(java.util.Locale.ENGLISH);
            out.put(new JSONObject().put("timezone", id).put("offset", offset).put("desc_en", name).put("desc_zh", name));
        }
        return ok().put("data", out);
    }

    /** Cloud-recording service per device of the account: none is ever bought here (status 0). */
    private JSONObject cloudStorage(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : devices.keySet()) {
            JSONObject row = visible(a, id);
            if (row != null && (p.get("physical_id") == null || p.get("physical_id").equals(id))) {
                out.put(new JSONObject().put("physical_id", id).put("device_name", row.optString("device_name"))
                        .put("device_type", row.optInt("device_type")).put("channel_id", 0)
                        .put("support_cvr", hardware.get(id).optInt("support_cvr", 0)).put("status", cloudRecords.containsKey(id) ? 1 : 0)
                        .put("start_time", 0).put("end_time", 0));
            }
        }
        return ok().put("data", out);
    }

    /** Upgrade check of [{pid, ver}]: for each of the account's devices, the firmware its
     * hardware offers ("latest_version", else the version it runs); state 1 when that is an upgrade. */
    private JSONObject upgradeCheck(Map<String, String> p, Account a) throws JSONException {
        JSONArray devs;
        try {
            devs = new JSONArray(p.get("devs"));
        } catch (JSONException | NullPointerException e) {
            return fail(BAD_PARAMS);
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < devs.length(); i++) {
            String id = devs.getJSONObject(i).optString("pid");
            if (visible(a, id) != null) {
                String ver = devs.getJSONObject(i).optString("ver");
                String latest = hardware.get(id).optString("latest_version", ver);
                data.put(id, new JSONObject().put("last_version", latest)
                        .put("url", latest.equals(ver) ? "" : url() + "/firmware/" + id + "/" + latest)
                        .put("force", 0).put("silence", 0).put("state", latest.equals(ver) ? 0 : 1));
            }
        }
        return ok().put("data", data);
    }

    /** Starts an upgrade: the device then runs the version asked for. */
    private JSONObject upgrade(Map<String, String> p, Account a) throws JSONException {
        JSONObject row = visible(a, p.get("physical_id"));
        if (row == null) {
            return fail(DEVICE_NOT_EXIST);
        }
        String latest = hardware.get(p.get("physical_id")).optString("latest_version", "");
        if (latest.isEmpty() || !latest.equals(p.get("version_latest"))) {
            return fail(BAD_PARAMS);
        }
        row.put("device_version", latest);
        hardware.get(p.get("physical_id")).put("device_version", latest);
        return ok();
    }

    /** The account's settings. A new current mode ("mode") gives the account's own devices the switches
     * that mode keeps for them (its alarm_push as the device's notification), and the access server
     * has the apps refresh their device lists. */
    private JSONObject configSet(Map<String, String> p, Account a) throws JSONException {
        JSONObject mode = p.get("mode") == null ? null : mode(a, p.get("mode"));
        if (mode != null) {
            apply(a, mode);
        }
        return store(a.config, p);
    }

    /** Gives the account's devices the switches the mode keeps for them and has the apps refresh their lists. */
    private void apply(Account a, JSONObject mode) throws JSONException {
        JSONArray kept = switches(a, mode);
        for (int i = 0; i < kept.length(); i++) {
            JSONObject set = kept.getJSONObject(i);
            JSONObject row = visible(a, set.optString("physical_id"));
            for (Iterator<String> it = set.keys(); row != null && it.hasNext(); ) {
                String key = it.next();
                if (!BOOKKEEPING.contains(key)) {
                    row.put(key.equals("alarm_push") ? "notification" : key, set.get(key));
                }
            }
        }
        com.libcore.ClientCore.serverEvent(com.libcore.ZEventCode.Z_REFRESH_DEVLIST, "{}");
    }

    /** The switches a mode keeps for the account's devices, in order: a built-in mode (0, 1) first has
     * each of the account's own devices on, then what was saved in it (device_mode_sets, device_mode_set). */
    private JSONArray switches(Account a, JSONObject mode) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : devices.keySet()) {
            if (mode.optInt("mode_type") < 2 && visible(a, id) != null) {
                out.put(new JSONObject().put("physical_id", id).put("device_on", 1));
            }
        }
        JSONArray kept = mode.optJSONArray("list");
        for (int i = 0; kept != null && i < kept.length(); i++) {
            out.put(kept.get(i));
        }
        return out;
    }

    private JSONObject modeAdd(Map<String, String> p, Account a) throws JSONException {
        String name = p.get("mode_name");
        if (name == null || name.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        int type = 2; // 0 and 1 are the built-in modes
        for (JSONObject each : a.modes) {
            type = Math.max(type, each.optInt("mode_type") + 1);
        }
        JSONObject mode = new JSONObject().put("mode_type", type).put("mode_name", name);
        a.modes.add(mode);
        return ok().put("data", mode);
    }

    private static JSONObject mode(Account a, String type) {
        for (JSONObject each : a.modes) {
            if (each.optString("mode_type").equals(type)) {
                return each;
            }
        }
        return null;
    }

    private JSONObject modeSet(Map<String, String> p, Account a) throws JSONException {
        JSONObject mode = mode(a, p.get("mode_type"));
        if (mode == null) {
            return fail(NOT_FOUND);
        }
        if (p.get("mode_name") != null) {
            mode.put("mode_name", p.get("mode_name"));
        }
        if (p.get("list") != null) {
            mode.put("list", new JSONArray(p.get("list")));
        }
        if (mode.optString("mode_type").equals(a.config.optString("mode"))) {
            apply(a, mode); // the mode in force: its switches take effect at once
        }
        return ok();
    }

    /** One device's switch in one mode (device_mode_set: physical_id, mode_type, dev_type and the
     * switch as key=value), kept in the mode's "list" beside those device_mode_sets keeps. */
    private JSONObject modeSwitch(Map<String, String> p, Account a) throws JSONException {
        JSONObject mode = mode(a, p.get("mode_type"));
        if (mode == null || listed(a, p.get("physical_id")) == null) {
            return fail(mode == null ? NOT_FOUND : DEVICE_NOT_EXIST);
        }
        if (!mode.has("list")) {
            mode.put("list", new JSONArray());
        }
        JSONArray list = mode.getJSONArray("list");
        JSONObject set = null;
        for (int i = 0; i < list.length(); i++) {
            set = p.get("physical_id").equals(list.getJSONObject(i).optString("physical_id")) ? list.getJSONObject(i) : set;
        }
        if (set == null) {
            set = new JSONObject().put("physical_id", p.get("physical_id"));
            list.put(set);
        }
        store(set, p);
        set.remove("mode_type");
        return ok();
    }

    /** The account's devices (all, or physical_id) in each mode (mode_type, else every mode in the list's
     * order): each device's row and the switches the mode keeps for it (switches), else those of a device
     * left as it is. */
    private JSONObject modeDevices(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (String id : devices.keySet()) {
            JSONObject row = listed(a, id);
            if (row == null || (p.get("physical_id") != null && !p.get("physical_id").equals(id))) {
                continue;
            }
            for (JSONObject mode : a.modes) {
                if (p.get("mode_type") != null && !p.get("mode_type").equals(mode.optString("mode_type"))) {
                    continue;
                }
                boolean owner = row.optInt("is_owner") == 1;
                JSONObject item = new JSONObject().put("physical_id", id).put("device_name", row.optString("device_name"))
                        .put("device_type", row.optInt("device_type")).put("device_model", row.optString("device_model"))
                        .put("hub_id", row.optString("hub_id")).put("mode_type", mode.optInt("mode_type"))
                        .put("is_owner", owner ? 1 : 0).put("is_passive", row.optString("hub_id").isEmpty() ? 0 : 1)
                        .put("alarm_push", 1);
                if (owner) {
                    item.put("device_on", row.optInt("device_on", 1)).put("use_on", 1).put("share_on", 1);
                }
                JSONArray kept = switches(a, mode);
                for (int i = 0; i < kept.length(); i++) {
                    JSONObject set = kept.getJSONObject(i);
                    for (Iterator<String> it = set.keys(); id.equals(set.optString("physical_id")) && it.hasNext(); ) {
                        String key = it.next();
                        item.put(key, set.get(key));
                    }
                }
                out.put(item);
            }
        }
        return ok().put("data", out);
    }

    private JSONObject scheduleSet(JSONObject row, Map<String, String> p) throws JSONException {
        for (String key : new String[]{"mode", "start_time", "end_time", "repeat_day"}) {
            if (p.get(key) != null) {
                row.put(key, key.equals("mode") || key.equals("repeat_day") ? (Object) intParam(p, key, 0) : p.get(key));
            }
        }
        return ok().put("data", row);
    }

    private static JSONObject record(String path, Map<String, String> p) throws JSONException {
        JSONObject row = new JSONObject(p).put("path", path);
        row.remove("token");
        return row;
    }

    private static JSONObject removeWhere(List<JSONObject> rows, String key, String value) throws JSONException {
        return rows.removeIf(row -> row.optString(key).equals(value)) ? ok() : fail(NOT_FOUND);
    }

    /** An order's state: every order this stand-in has seen stays unpaid (status 0). */
    private JSONObject order(Map<String, String> p, Account a) throws JSONException {
        String id = p.get("order_id");
        if (id == null || id.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        a.reports.add(record("order", p));
        return ok().put("data", new JSONObject().put("order_id", id).put("status", 0));
    }

    /** Play purchases reported by the app: none is confirmed paid, so no device is enabled (flag 0). */
    private JSONObject confirmPurchases(Map<String, String> p, Account a) throws JSONException {
        JSONArray list;
        try {
            list = new JSONArray(p.get("list"));
        } catch (JSONException | NullPointerException e) {
            return fail(BAD_PARAMS);
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            out.put(new JSONObject().put("order_id", list.getJSONObject(i).optString("orderId")).put("flag", 0));
        }
        return ok().put("data", out);
    }

    // ------------------------------------------------------------------ friends

    private JSONObject contact(Account of, Account viewer) throws JSONException {
        JSONObject c = new JSONObject().put("id", of.id).put("email", of.email)
                .put("nickname", of.profile.optString("nick_name", of.profile.optString("firstname", "")))
                .put("username", username(of))
                .put("account_type", 0);
        JSONObject mine = viewer.friends.get(of.id);
        if (mine != null) {
            for (Iterator<String> it = mine.keys(); it.hasNext(); ) {
                String key = it.next();
                c.put(key, mine.get(key));
            }
        }
        return c;
    }

    private JSONObject friendSearch(Map<String, String> p, Account a) throws JSONException {
        String name = String.valueOf(p.get("user_name")).toLowerCase();
        int start = intParam(p, "start", 0);
        int count = intParam(p, "count", 10);
        JSONArray out = new JSONArray();
        int seen = 0;
        for (Account each : accounts.values()) {
            if (each != a && (each.email.toLowerCase().contains(name) || each.phone.contains(name))) {
                if (seen++ >= start && out.length() < count) {
                    out.put(contact(each, a).put("is_friend", a.friends.containsKey(each.id) ? 1 : 0));
                }
            }
        }
        return ok().put("addition", start + out.length()).put("data", out);
    }

    /** Asks another user to be friends; the answer is that user's card. */
    private JSONObject friendAdd(Map<String, String> p, Account a) throws JSONException {
        Account other = accounts.get(p.get("friend_id"));
        if (other == null || other == a) {
            return fail(NO_ACCOUNT);
        }
        if (!a.friends.containsKey(other.id)) {
            other.requests.put(a.id, 0);
        }
        return ok().put("data", contact(other, a));
    }

    private JSONObject friendRequests(Map<String, String> p, Account a) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : a.requests.entrySet()) {
            out.put(contact(accounts.get(e.getKey()), a).put("add", e.getValue()));
        }
        a.requests.values().removeIf(state -> state == 1);
        return ok().put("data", new JSONObject().put("friend_synckey", String.valueOf(nextId++))
                .put("friend_request_list", out));
    }

    private JSONObject friendAccept(Map<String, String> p, Account a) throws JSONException {
        Account other = accounts.get(p.get("request_id"));
        if (other == null || a.requests.remove(other.id) == null) {
            return fail(NOT_FOUND);
        }
        if ("1".equals(p.get("accept"))) {
            befriend(a, other);
            befriend(other, a);
            other.requests.put(a.id, 1);
        }
        return ok();
    }

    private void befriend(Account a, Account other) throws JSONException {
        a.friends.put(other.id, new JSONObject().put("label", "").put("note", "").put("sharemoment", 1).put("hidemoment", 0));
        a.contactLog.put(other.id, (long) nextId++);
    }

    private JSONObject friendDelete(Map<String, String> p, Account a) throws JSONException {
        Account other = accounts.get(p.get("friend_id"));
        if (other == null || a.friends.remove(other.id) == null) {
            return fail(NOT_FOUND);
        }
        other.friends.remove(a.id);
        a.contactLog.put(other.id, (long) nextId++);
        other.contactLog.put(a.id, (long) nextId++);
        return ok();
    }

    private JSONObject friendModify(Map<String, String> p, Account a) throws JSONException {
        JSONObject f = a.friends.get(p.get("friend_id"));
        if (f == null) {
            return fail(NOT_FOUND);
        }
        String[][] keys = {{"label", "label"}, {"note_name", "note"}, {"share_moment", "sharemoment"}, {"hide_moment", "hidemoment"}};
        for (String[] k : keys) {
            if (p.get(k[0]) != null) {
                f.put(k[1], k[0].endsWith("moment") ? (Object) intParam(p, k[0], 0) : p.get(k[0]));
            }
        }
        a.contactLog.put(p.get("friend_id"), (long) nextId++);
        return ok();
    }

    /** Contacts changed or removed since the client's sync key (a version number). */
    private JSONObject contactSync(Map<String, String> p, Account a) throws JSONException {
        long since = longParam(p, "sync_key", 0);
        JSONArray mod = new JSONArray();
        JSONArray del = new JSONArray();
        for (Map.Entry<String, Long> e : a.contactLog.entrySet()) {
            if (e.getValue() > since) {
                if (a.friends.containsKey(e.getKey())) {
                    mod.put(contact(accounts.get(e.getKey()), a));
                } else {
                    del.put(e.getKey());
                }
            }
        }
        return ok().put("data", new JSONObject().put("contact_synckey", String.valueOf(nextId++))
                .put("mod_contact_list", mod).put("del_contact_list", del));
    }

    // ------------------------------------------------------------------ faces

    /** Faces one of the account's cameras saw and nobody has named yet; returns the face id. */
    public synchronized String addFace(String physicalId, String faceUrl) throws JSONException {
        Account a = accounts.get(owners.get(physicalId));
        if (a == null) {
            throw new IllegalArgumentException("no bound device " + physicalId);
        }
        String id = "f" + nextId++;
        a.strangers.add(new JSONObject().put("face_id", new JSONArray().put(id)).put("face_url", new JSONArray().put(faceUrl)));
        a.recognitions++;
        return id;
    }

    private JSONObject person(Account a, String peopleId) {
        for (JSONObject each : a.people) {
            if (each.optString("people_id").equals(peopleId)) {
                return each;
            }
        }
        return null;
    }

    /** The account's cameras with their face switch, its named people (all, or those listed)
     * and the faces not named yet. */
    private JSONObject faces(Account a, List<String> only) throws JSONException {
        JSONArray devs = new JSONArray();
        for (String id : devices.keySet()) {
            JSONObject row = visible(a, id);
            if (row != null) {
                // its picture: channel 0's big one of the row's image_url; a cloud plan runs while it has recordings
                // (type, the plan's kind, is not sent: no plan kind is held here); ipenable: whether the hardware can recognise faces
                JSONObject picture = row.optJSONArray("image_url") == null ? null : row.getJSONArray("image_url").optJSONObject(0);
                int plan = cloudRecords.containsKey(id) ? 1 : 0;
                devs.put(new JSONObject().put("physical_id", id).put("device_name", row.optString("device_name"))
                        .put("pic_url", picture == null ? "" : picture.optString("2"))
                        .put("status", plan).put("if_cvr", plan).put("ipenable", hardware.get(id).optInt("ipenable"))
                        .put("faceswitch", row.optInt("faceswitch")));
            }
        }
        JSONArray known = new JSONArray();
        for (JSONObject each : a.people) {
            if (only == null || only.contains(each.optString("people_id"))) {
                known.put(each);
            }
        }
        return new JSONObject().put("devlist", devs).put("regfacemember", known)
                .put("noregfacemember", new JSONArray(a.strangers)).put("recognitionnum", a.recognitions);
    }

    /** Names a face: into the person people_id names, or a new person called face_name. */
    private JSONObject faceRegister(Map<String, String> p, Account a) throws JSONException {
        JSONObject person = p.get("people_id") == null ? null : person(a, p.get("people_id"));
        if (p.get("people_id") != null && person == null) {
            return fail(NOT_FOUND);
        }
        if (person == null) {
            if (p.get("face_name") == null || p.get("face_name").isEmpty()) {
                return fail(BAD_PARAMS);
            }
            person = new JSONObject().put("people_id", "p" + nextId++).put("face_name", p.get("face_name"))
                    .put("photo_url", String.valueOf(list(p.get("img_url")).stream().findFirst().orElse(null))).put("face_id", new JSONArray()).put("face_url", new JSONArray());
            a.people.add(person);
        }
        List<String> faceIds = list(p.get("face_id"));
        for (Iterator<JSONObject> it = a.strangers.iterator(); it.hasNext(); ) {
            JSONObject group = it.next();
            JSONArray ids = group.getJSONArray("face_id");
            for (int i = ids.length() - 1; i >= 0; i--) {
                if (faceIds.contains(ids.getString(i))) {
                    person.getJSONArray("face_id").put(ids.remove(i));
                    person.getJSONArray("face_url").put(group.getJSONArray("face_url").remove(i));
                }
            }
            if (ids.length() == 0) {
                it.remove();
            }
        }
        return ok().put("data", person);
    }

    /** A parameter holding one value or a JSON list of them (FaceApi sends lists). */
    private static List<String> list(String value) {
        List<String> values = new ArrayList<>();
        if (value == null) {
            return values;
        }
        try {
            JSONArray list = new JSONArray(value);
            for (int i = 0; i < list.length(); i++) {
                values.add(list.getString(i));
            }
        } catch (JSONException e) {
            values.add(value);
        }
        return values;
    }

    /** flag 0 with people_id forgets a person; face_id or face_url (one or a JSON list) drops pictures. */
    private JSONObject faceDelete(Map<String, String> p, Account a) throws JSONException {
        if (p.get("people_id") != null && "0".equals(p.get("flag"))) {
            JSONObject person = person(a, p.get("people_id"));
            return person != null && a.people.remove(person) ? ok() : fail(NOT_FOUND);
        }
        List<String> ids = list(p.get("face_id"));
        List<String> urls = list(p.get("face_url"));
        boolean any = false;
        for (List<JSONObject> groups : java.util.Arrays.asList(a.people, a.strangers)) {
            for (JSONObject group : groups) {
                JSONArray faceIds = group.getJSONArray("face_id");
                JSONArray faceUrls = group.getJSONArray("face_url");
                for (int i = faceIds.length() - 1; i >= 0; i--) {
                    if (ids.contains(faceIds.getString(i)) || urls.contains(faceUrls.optString(i))) {
                        faceIds.remove(i);
                        faceUrls.remove(i);
                        any = true;
                    }
                }
            }
        }
        a.strangers.removeIf(group -> group.optJSONArray("face_id").length() == 0);
        return any ? ok() : fail(NOT_FOUND);
    }

    // ------------------------------------------------------------------ moments

    /** A strictly increasing clock in milliseconds, so that "since" queries never miss a change. */
    private long now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return lastTime;
    }

    private boolean sees(Account a, String userId) {
        return a.id.equals(userId) || a.friends.containsKey(userId);
    }

    /** A moment the account may see (its own or a friend's), or null. */
    private JSONObject moment(Account a, String id) {
        for (JSONObject m : moments) {
            if (m.optString("momentid").equals(id) && sees(a, m.optString("userid"))) {
                return m;
            }
        }
        return null;
    }

    private JSONObject momentPost(Map<String, String> p, Account a) throws JSONException {
        String text = p.get("content");
        String pictures = p.get("pictureid_list[]");
        if ((text == null || text.isEmpty()) && pictures == null) {
            return fail(BAD_PARAMS);
        }
        long t = now();
        JSONObject m = new JSONObject().put("momentid", "m" + nextId++).put("userid", a.id)
                .put("describe", text == null ? "" : text)
                .put("resourceid", new JSONArray(pictures == null ? new ArrayList<>() : java.util.Arrays.asList(pictures.split(","))))
                .put("comment_count", 0).put("like_count", 0).put("comment", new JSONArray()).put("like", new JSONArray())
                .put("timestamp", t);
        moments.add(m);
        return ok().put("data", new JSONObject().put("since_time", t).put("momentid", m.get("momentid")).put("timestamp", t));
    }

    /** is_comment 1: a comment (text, reply to to_user); 0: a like. */
    private JSONObject momentComment(Map<String, String> p, Account a) throws JSONException {
        JSONObject m = moment(a, p.get("moment_id"));
        if (m == null) {
            return fail(NOT_FOUND);
        }
        boolean comment = "1".equals(p.get("is_comment"));
        String list = comment ? "comment" : "like";
        long t = now();
        JSONObject c = new JSONObject().put("commentid", "c" + nextId++).put("userid", a.id).put("timestamp", t)
                .put("text", comment ? String.valueOf(p.get("text")) : "").put("type", comment ? 1 : 0)
                .put("replyid", comment ? String.valueOf(p.get("to_user")) : "");
        m.getJSONArray(list).put(c);
        m.put(list + "_count", m.getJSONArray(list).length());
        return ok().put("data", new JSONObject().put("commentid", c.get("commentid")).put("timestamp", t));
    }

    /** Deletes one's own moment, or (with comment_id) one's own comment or like on it. */
    private JSONObject momentDelete(Map<String, String> p, Account a) throws JSONException {
        JSONObject m = moment(a, p.get("moment_id"));
        if (m == null) {
            return fail(NOT_FOUND);
        }
        String commentId = p.get("comment_id");
        if (commentId == null) {
            if (!a.id.equals(m.optString("userid"))) {
                return fail(NOT_FOUND);
            }
            moments.remove(m);
            deletedMoments.put(m.optString("momentid"), now());
            return ok();
        }
        for (String list : new String[]{"comment", "like"}) {
            JSONArray items = m.getJSONArray(list);
            for (int i = 0; i < items.length(); i++) {
                JSONObject c = items.getJSONObject(i);
                if (c.optString("commentid").equals(commentId) && a.id.equals(c.optString("userid"))) {
                    items.remove(i);
                    m.put(list + "_count", items.length());
                    return ok();
                }
            }
        }
        return fail(NOT_FOUND);
    }

    private JSONObject momentAlbum(Map<String, String> p, Account a) throws JSONException {
        String friend = p.get("friend_id");
        if (!accounts.containsKey(friend)) {
            return ok().put("data", new JSONObject().put("user_deleted", 1));
        }
        JSONArray pictures = new JSONArray();
        if (sees(a, friend)) {
            for (JSONObject m : moments) {
                JSONArray ids = m.getJSONArray("resourceid");
                for (int i = 0; friend.equals(m.optString("userid")) && i < ids.length(); i++) {
                    pictures.put(ids.getString(i));
                }
            }
        }
        return ok().put("data", new JSONObject().put("user_deleted", 0).put("picture_list", pictures));
    }

    /** A user's moments newer than since_time (and older than max_time when given), newest first,
     * with the ids deleted since; "more" when the page left some out. */
    private JSONObject momentPage(Map<String, String> p, Account a) throws JSONException {
        String friend = p.get("friend_id");
        if (!accounts.containsKey(friend)) {
            return ok().put("data", new JSONObject().put("user_deleted", 1));
        }
        long since = longParam(p, "since_time", 0);
        long max = longParam(p, "max_time", 0);
        int count = intParam(p, "count", 20);
        List<JSONObject> match = new ArrayList<>();
        for (JSONObject m : moments) {
            long t = m.optLong("timestamp");
            if (friend.equals(m.optString("userid")) && sees(a, friend) && t > since && (max <= 0 || t < max)) {
                match.add(m);
            }
        }
        match.sort((x, y) -> Long.compare(y.optLong("timestamp"), x.optLong("timestamp")));
        JSONArray page = new JSONArray();
        for (int i = 0; i < match.size() && i < count; i++) {
            page.put(match.get(i));
        }
        JSONArray deleted = new JSONArray();
        for (Map.Entry<String, Long> e : deletedMoments.entrySet()) {
            if (e.getValue() > since) {
                deleted.put(e.getKey());
            }
        }
        return ok().put("data", new JSONObject().put("user_deleted", 0).put("since_time", now())
                .put("more", match.size() > count ? 1 : 0).put("add_moment_list", page).put("del_moment_list", deleted));
    }

    // ------------------------------------------------------------------ alarms

    /** Alarms of the account's devices, newest first, filtered by device and time; "addition" is
     * how many match in all, "data" one page of them. */
    private JSONObject alarmSearch(Map<String, String> p, Account a) throws JSONException {
        String device = p.get("physical_id");
        String passive = p.get("passive_id");
        long min = longParam(p, "min_time", 0);
        long max = longParam(p, "max_time", 0);
        List<JSONObject> match = new ArrayList<>();
        for (JSONObject alarm : alarms) {
            String id = alarm.optString("physical_id");
            long t = alarm.optLong("create_time");
            if (listed(a, id) != null && (device == null || device.equals(id))
                    && (passive == null || passive.equals(alarm.optString("passive_id")))
                    && t >= min && (max <= 0 || t < max)) {
                match.add(alarm);
            }
        }
        match.sort((x, y) -> Long.compare(y.optLong("create_time"), x.optLong("create_time")));
        int count = intParam(p, "count", 20);
        JSONArray page = new JSONArray();
        for (int i = 0; i < match.size() && i < count; i++) {
            page.put(match.get(i));
        }
        return ok().put("addition", match.size()).put("data", page);
    }

    private JSONObject alarmDelete(Map<String, String> p, Account a) throws JSONException {
        String ids = p.get("id");
        if (ids == null || ids.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        List<String> gone = java.util.Arrays.asList(ids.split("-")); // AlarmRequestManager joins ids with "-"
        boolean any = alarms.removeIf(alarm -> gone.contains(alarm.optString("id"))
                && visible(a, alarm.optString("physical_id")) != null);
        return any ? ok() : fail(NOT_FOUND);
    }

    private JSONObject alarmUpdate(Map<String, String> p, Account a) throws JSONException {
        for (JSONObject alarm : alarms) {
            if (alarm.optString("id").equals(p.get("id")) && visible(a, alarm.optString("physical_id")) != null) {
                alarm.put("if_read", intParam(p, "read", 1));
                return ok();
            }
        }
        return fail(NOT_FOUND);
    }

    // ------------------------------------------------------------------ hubs and their accessories

    /** The account's devices that name this hub as theirs. */
    private List<JSONObject> accessories(Account a, String hubId) {
        List<JSONObject> out = new ArrayList<>();
        for (String id : devices.keySet()) {
            JSONObject row = visible(a, id);
            if (row != null && hubId != null && hubId.equals(row.optString("hub_id"))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Accessories paired to a listening hub (their hardware's "hub_id") and not yet bound. */
    private JSONObject newAccessories(Map<String, String> p, Account a) throws JSONException {
        String hub = p.get("hub_id");
        JSONArray out = new JSONArray();
        for (JSONObject hw : hardware.values()) {
            String id = hw.optString("device_id", hw.optString("physical_id"));
            if (listeningHubs.contains(hub) && hub.equals(hw.optString("hub_id")) && !owners.containsKey(id)) {
                out.put(new JSONObject().put("physical_id", id).put("pic_url", hw.optString("pic_url"))
                        .put("device_type", hw.optInt("dev_type", hw.optInt("device_type"))));
            }
        }
        return ok().put("addition", out.length()).put("data", out);
    }

    /** op_type "add": binds the listed accessories under the hub, each row one of the hub's passive_device (and so
     * not listed as a row of its own in device_list); "del": unbinds them. */
    private JSONObject relationBind(Map<String, String> p, Account a) throws JSONException {
        String hub = p.get("hub_id");
        JSONArray list = jsonList(p.get("list"));
        if (visible(a, hub) == null || list == null) {
            return fail(visible(a, hub) == null ? DEVICE_NOT_EXIST : BAD_PARAMS);
        }
        for (int i = 0; i < list.length(); i++) {
            Object entry = list.get(i);
            String id = entry instanceof JSONObject ? ((JSONObject) entry).optString("physical_id") : String.valueOf(entry);
            if ("add".equals(p.get("op_type"))) {
                if (!(entry instanceof JSONObject)) {
                    return fail(BAD_PARAMS);
                }
                if (!hardware.containsKey(id) || (owners.containsKey(id) && !a.id.equals(owners.get(id)))) {
                    return fail(hardware.containsKey(id) ? DEVICE_TAKEN : DEVICE_NOT_EXIST);
                }
                JSONObject fields = new JSONObject(entry.toString()).put("hub_id", hub)
                        .put("hub_type", devices.get(hub).optInt("device_type"));
                JSONArray subs = unlist(devices.get(hub), id);
                subs.put(bind(a, id, fields));
                listeningHubs.remove(hub);
            } else if (visible(a, id) != null && hub.equals(devices.get(id).optString("hub_id"))) {
                devices.remove(id);
                owners.remove(id);
                unlist(devices.get(hub), id);
            }
        }
        return ok();
    }

    /** The hub's passive_device, without the entry of that id. */
    private static JSONArray unlist(JSONObject hub, String id) throws JSONException {
        if (!hub.has("passive_device")) {
            hub.put("passive_device", new JSONArray());
        }
        JSONArray subs = hub.getJSONArray("passive_device");
        for (int i = subs.length() - 1; i >= 0; i--) {
            if (id.equals(subs.getJSONObject(i).optString("physical_id"))) {
                subs.remove(i);
            }
        }
        return subs;
    }

    /** The lock's fingerprints: first those its hardware enrolled, "fingers" [{finger_id, finger_name, create_time}];
     * then, where its hub (the row's or the hardware's hub_id) is on the device SDK stand-in, the ids that hub
     * reports, each keeping the name given here (a finger enrolled on the hub comes unnamed, one deleted there goes). */
    private JSONArray fingers(JSONObject lock) throws JSONException {
        String id = lock.getString("physical_id");
        if (!lockFingers.containsKey(id)) {
            JSONArray enrolled = hardware.get(id).optJSONArray("fingers");
            lockFingers.put(id, new JSONArray(enrolled == null ? "[]" : enrolled.toString()));
        }
        JSONArray onHub = com.libcore.ClientCore.lockFingers(lock.optString("hub_id", hardware.get(id).optString("hub_id")), id);
        if (onHub != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < onHub.length(); i++) {
                JSONObject finger = new JSONObject().put("finger_id", onHub.getString(i)).put("finger_name", "")
                        .put("create_time", System.currentTimeMillis() / 1000);
                for (int j = 0; j < lockFingers.get(id).length(); j++) {
                    if (lockFingers.get(id).getJSONObject(j).optString("finger_id").equals(onHub.getString(i))) {
                        finger = lockFingers.get(id).getJSONObject(j);
                    }
                }
                kept.put(finger);
            }
            lockFingers.put(id, kept);
        }
        return lockFingers.get(id);
    }

    /** A device's PTZ presets: those its hardware reports, and where it is on the device SDK stand-in, what was
     * saved, renamed or deleted on it since the last look (a preset saved there is listed, switched on). */
    private JSONArray presets(String id) throws JSONException {
        JSONArray list = reported(id, "presets");
        JSONObject now = com.libcore.ClientCore.presets(id);
        JSONObject seen = presetsSeen.getOrDefault(id, new JSONObject());
        if (now == null) {
            return list;
        }
        for (int i = list.length() - 1; i >= 0; i--) {
            String name = list.getJSONObject(i).optString("preset_name");
            if (seen.has(name) && !now.has(name)) {
                list.remove(i);
            }
        }
        for (Iterator<String> it = now.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!now.get(name).toString().equals(String.valueOf(seen.opt(name)))) {
                JSONObject row = null;
                for (int i = 0; i < list.length(); i++) {
                    row = name.equals(list.getJSONObject(i).optString("preset_name")) ? list.getJSONObject(i) : row;
                }
                if (row == null) {
                    row = new JSONObject().put("preset_name", name).put("hub_id", id).put("preset_on", 1);
                    list.put(row);
                }
                row.put("trigger_id", now.getJSONObject(name).optString("trigger_id"));
            }
        }
        presetsSeen.put(id, now);
        return list;
    }

    /** A camera's cruise points: those its hardware reports, then those saved on it on the device SDK stand-in
     * since the last look, each listed last (pp_index). */
    private JSONArray positions(String id) throws JSONException {
        JSONArray list = reported(id, "positions");
        JSONArray saved = com.libcore.ClientCore.newPositions(id);
        for (int i = 0; saved != null && i < saved.length(); i++) {
            list.put(saved.getJSONObject(i).put("pp_index", String.valueOf(list.length())));
        }
        return list;
    }

    /** A list the device reports in its hardware entry (an empty one kept there when it reports none). */
    private JSONArray reported(String physicalId, String key) throws JSONException {
        JSONObject device = hardware.get(physicalId);
        if (!device.has(key)) {
            device.put(key, new JSONArray());
        }
        return device.getJSONArray(key);
    }

    private static JSONArray jsonList(String list) {
        try {
            return new JSONArray(list);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ app releases and alarm state (events part)

    private JSONObject release;   // the newest app: version_code, version_name, url, desc
    private byte[] releaseApk;
    private boolean releaseForced;

    /** Publishes an app release: the app's upgrade check (app/upgrade_info) offers it to older
     * versions, a sign-in asks for it when forced, and its package is served at its url. */
    public synchronized void publishApp(int versionCode, String versionName, byte[] apk, boolean forced)
            throws JSONException {
        if (release == null) {
            server.createContext("/app/download/", this::serveApk);
            open.put("/app/upgrade_info", (p, a) -> {
                boolean newer = release.getInt("version_code") > intParam(p, "app_version_code", 0);
                return ok().put("addition", newer ? 1 : 0).put("data", newer ? release : new JSONObject());
            });
        }
        release = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("url", url() + "/app/download/" + versionName + ".apk").put("desc", "");
        releaseApk = apk;
        releaseForced = forced;
    }

    private void serveApk(HttpExchange exchange) throws IOException {
        byte[] apk;
        synchronized (this) {
            apk = release.optString("url").endsWith(exchange.getRequestURI().getPath()) ? releaseApk : null;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(apk == null ? 404 : 200, apk == null ? -1 : apk.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (apk != null) {
                os.write(apk);
            }
        }
    }

    /** The ids of the alarms the cloud keeps for a device, in the order they were recorded. */
    public synchronized List<String> alarmIds(String physicalId) {
        List<String> ids = new ArrayList<>();
        for (JSONObject alarm : alarms) {
            if (physicalId.equals(alarm.optString("physical_id"))) {
                ids.add(alarm.optString("id"));
            }
        }
        return ids;
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("result", code);
    }

    /** A form value as the JSON the client reads back: whole numbers as numbers, the rest as text. */
    private static Object value(String v) {
        return v.matches("-?(0|[1-9]\\d{0,8})") ? (Object) Integer.valueOf(v) : v;
    }

    private static String phoneKey(String region, String phone) {
        return region + "-" + phone;
    }

    private static int intParam(Map<String, String> p, String key, int fallback) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long longParam(Map<String, String> p, String key, long fallback) {
        try {
            return Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // ------------------------------------------------------------------ public cameras (discovery)

    private final Map<String, int[]> publicCounts = new HashMap<>(); // physical_id -> {views, likes}

    /** Views (type 1) and likes (type 2) of a public camera (DeviceApi.operatePublicDevice): each
     * call counts one and answers the new total. */
    private void discoveryRoutes() {
        signedIn.put("/device/pub_dev_operate", (p, a) -> {
            int type = intParam(p, "type", 0);
            if ((type != 1 && type != 2) || !hardware.containsKey(p.get("physical_id"))) {
                return fail(BAD_PARAMS);
            }
            int[] counts = publicCounts.computeIfAbsent(p.get("physical_id"), id -> new int[2]);
            return ok().put("data", new JSONObject().put("count", ++counts[type - 1]));
        });
    }

    // ------------------------------------------------------------------ cloud recordings

    private final Map<String, List<long[]>> cloudRecords = new HashMap<>(); // physical_id -> {start, end} in s

    /** Keeps a recording the device uploaded to its cloud storage (start and end in seconds); a
     * device with recordings has a running cloud plan (storage_list status 1). */
    public synchronized void addCloudRecording(String physicalId, long start, long end) {
        cloudRecords.computeIfAbsent(physicalId, id -> new ArrayList<>()).add(new long[]{start, end});
    }

    /** Cloud recordings of the GMT days in record_date ("yyyy-MM-dd_yyyy-MM-dd_..."), CloudApi.getRecordsByDate. */
    private void cloudRecordRoutes() {
        signedIn.put("/device/record_list", (p, a) -> {
            JSONObject row = listed(a, p.get("physical_id"));
            if (row == null || p.get("record_date") == null) {
                return fail(row == null ? NOT_FOUND : BAD_PARAMS);
            }
            java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
            day.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            JSONArray out = new JSONArray();
            for (long[] r : cloudRecords.getOrDefault(p.get("physical_id"), new ArrayList<>())) {
                for (String d : p.get("record_date").split("_")) {
                    long begin = day.parse(d).getTime() / 1000;
                    if (r[0] < begin + 86400 && r[1] > begin) {
                        out.put(new JSONObject().put("start", r[0]).put("end", r[1]).put("type", 0));
                        break;
                    }
                }
            }
            return ok().put("offset_seconds", row.optInt("offset_seconds", 0)).put("data", out);
        });
    }

    // ------------------------------------------------------------------ device groups

    private final Map<String, JSONObject> groups = new LinkedHashMap<>(); // gid -> gid, gname, owner, physical_ids

    /** Groups of an account's devices (DeviceApi group_add/group_set/group_del); the device list
     * names them under "group" and marks each member row with its group's gid and gname. */
    private void groupRoutes() {
        signedIn.put("/device/group_add", (p, a) -> {
            if (p.get("gname") == null || p.get("gname").isEmpty()) {
                return fail(BAD_PARAMS);
            }
            String gid = "G" + (nextId++);
            groups.put(gid, new JSONObject().put("gid", gid).put("owner", a.id));
            return setGroup(gid, p).put("data", new JSONObject().put("gid", gid));
        });
        signedIn.put("/device/group_set", (p, a) -> {
            JSONObject g = groups.get(p.get("gid"));
            return g == null || !a.id.equals(g.optString("owner")) ? fail(NOT_FOUND) : setGroup(p.get("gid"), p);
        });
        signedIn.put("/device/group_del", (p, a) -> {
            JSONObject g = groups.get(p.get("gid"));
            if (g == null || !a.id.equals(g.optString("owner"))) {
                return fail(NOT_FOUND);
            }
            groups.remove(p.get("gid"));
            return ok();
        });
        signedIn.put("/device/device_list", (p, a) -> {
            JSONObject list = deviceList(p, a);
            JSONArray rows = list.getJSONArray("data");
            JSONArray mine = new JSONArray();
            for (JSONObject g : groups.values()) {
                if (!a.id.equals(g.optString("owner"))) {
                    continue;
                }
                mine.put(new JSONObject().put("gid", g.getString("gid")).put("gname", g.optString("gname")));
                for (int i = 0; i < rows.length(); i++) {
                    if (groupMembers(g).contains(rows.getJSONObject(i).optString("physical_id"))) {
                        rows.put(i, new JSONObject(rows.getJSONObject(i).toString())
                                .put("gid", g.getString("gid")).put("gname", g.optString("gname")));
                    }
                }
            }
            return list.put("group", mine);
        });
    }

    /** Stores a group's name (when given) and members (dash-joined ids; a device leaves any other group). */
    private JSONObject setGroup(String gid, Map<String, String> p) throws JSONException {
        JSONObject g = groups.get(gid);
        if (p.get("gname") != null && !p.get("gname").isEmpty()) {
            g.put("gname", p.get("gname"));
        }
        String ids = p.getOrDefault("physical_ids", "");
        for (String id : ids.split("-")) {
            for (JSONObject other : groups.values()) {
                List<String> members = groupMembers(other);
                if (other != g && members.remove(id)) {
                    other.put("physical_ids", String.join("-", members));
                }
            }
        }
        g.put("physical_ids", ids);
        return ok();
    }

    /** The ids of a group's members, in order. */
    static List<String> groupMembers(JSONObject group) {
        List<String> ids = new ArrayList<>();
        for (String id : group.optString("physical_ids").split("-")) {
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The scene-mode schedules of an account (mode, start_time, repeat_day, id). */
    public synchronized List<JSONObject> schedules(String email) {
        return new ArrayList<>(findAccount(email, null, null).schedules);
    }

    /** The group of the account's devices named gname, or null. */
    public synchronized JSONObject group(String email, String gname) {
        for (JSONObject g : groups.values()) {
            if (gname.equals(g.optString("gname")) && accounts.get(g.optString("owner")).email.equals(email)) {
                return g;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ thermostat usage (usage part)

    private final List<JSONObject> usage = new ArrayList<>(); // physical_id, status, start_time, end_time in s

    /** Keeps a span (seconds) a thermostat ran in a status: 0 cooling, 1 heating, 2 ventilation, 3 stop. */
    public synchronized void addUsage(String physicalId, int status, long start, long end) throws JSONException {
        usage.add(new JSONObject().put("physical_id", physicalId).put("status", status)
                .put("start_time", start).put("end_time", end));
    }

    /** The spans of a thermostat that start between start_time and end_time. */
    private void usageRoutes() {
        signedIn.put("/device/thermostat_usage_data", (p, a) -> {
            if (visible(a, p.get("physical_id")) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
            JSONArray out = new JSONArray();
            for (JSONObject r : usage) {
                long start = r.getLong("start_time");
                if (r.optString("physical_id").equals(p.get("physical_id"))
                        && start >= longParam(p, "start_time", 0) && start <= longParam(p, "end_time", Long.MAX_VALUE)) {
                    out.put(r);
                }
            }
            return ok().put("data", out);
        });
    }

    // ------------------------------------------------------------------ old platform (part oldplat)

    /**
     * The old platform's sign-in (OldPlatformLoginManager.emailLogin: username, md5 password, or phoneLogin; the
     * reply's "token" becomes its token id) for the same accounts. Its calls that share a path with
     * the new platform's (device_list with token and dev_type, get_adding_devs with tokenid) are
     * answered there, from the account the old token names; user_logout ends its tokenid.
     */
    private void oldPlatformRoutes() {
        open.put("/user/usrlogin", (p, a) -> oldLogin(findAccount(p.get("username"), null, null), p));
        // the phone sign-in's (OldPlatformLoginManager.phoneLogin: phone_region, phone_num, md5 password)
        open.put("/user/phonelogin", (p, a) -> oldLogin(findAccount(null, p.get("phone_region"), p.get("phone_num")), p));
    }

    private JSONObject oldLogin(Account found, Map<String, String> p) throws JSONException {
        if (found == null) {
            return fail(NO_ACCOUNT);
        }
        return found.password.equals(p.get("password")) ? session(found, p) : fail(BAD_PASSWORD);
    }

    /** The lower-case MD5 hex that the client sends for a password (FileNameUtil.md5). */
    static String md5(String plain) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
