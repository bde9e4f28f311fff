/*
 * Stand-in of the vendor cloud (the HTTPS API that app/http/UrlConfig names: user, device, alert
 * hosts). It is no copy of that service: a small HTTP server on 127.0.0.1 that answers the paths
 * the app's own code calls, in the form fields and JSON that app/api/* and account/* build and
 * parse, from its own in-memory state (accounts, verification codes, tokens, device hardware,
 * bound devices and their settings, alarms). Used from tests and from the README's start command;
 * the program reaches it through UrlConfig.loadHosts with hostsTable(), and after each sign-in
 * through the "host_list" of the login answer, as it does with the real cloud.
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
    static final String BAD_CODE = "100000007";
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
        final JSONObject config = new JSONObject();
        final List<String> pushTokens = new ArrayList<>();

        Account(String id) {
            this.id = id;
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
    private final Map<String, Boolean> pairing = new HashMap<>();      // physical_id -> announcing itself for adding
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();  // bound devices: physical_id -> device row
    private final Map<String, String> owners = new HashMap<>();        // physical_id -> owner account id
    private final List<JSONObject> alarms = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        routes();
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
        return this;
    }

    /** Registers an activated account (password in plain text) and returns its user id. */
    public synchronized String registerAccount(String email, String password) {
        Account a = newAccount();
        a.email = email;
        a.password = md5(password);
        return a.id;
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

    /** Records an alarm of a device (create_time in seconds, now when absent); returns its id. */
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
        alarms.add(alarm);
        return id;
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

    // ------------------------------------------------------------------ transport

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
        p.putAll(parse(readBody(exchange.getRequestBody())));
        String reply;
        int status = 200;
        try {
            reply = answer(path, p).toString();
        } catch (Exception e) {
            status = 500;
            reply = "{\"result\":\"100000000\"}";
        }
        if (reply == null) {
            status = 404;
            reply = "{\"result\":\"404\"}";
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
            return new JSONObject().put("result", "404");
        }
        String id = tokens.get(p.get("token"));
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
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    // ------------------------------------------------------------------ routes

    private void routes() {
        // accounts, codes, sign-in (LoginManager)
        open.put("/user/send_verification", (p, a) -> sendCode(p.get("email"), false));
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
        signedIn.put("/mode/user_config_set", (p, a) -> store(a.config, p));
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
        // alarms (AlarmApi)
        signedIn.put("/message/search", this::alarmSearch);
        signedIn.put("/message/delete", this::alarmDelete);
        signedIn.put("/message/update", this::alarmUpdate);
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject sendCode(String target, boolean mustExist) throws JSONException {
        if (target == null || target.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        String verifyId = "v" + nextId++;
        String code = String.format("%06d", random.nextInt(1000000));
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
        return sendCode(target, reset);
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
        return sendCode(email, false);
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
        found.loginCert = UUID.randomUUID().toString();
        return session(found);
    }

    /** Sign-in again with the login_cert of an earlier sign-in (auto-login, loginByPhone). */
    private JSONObject refreshLogin(Map<String, String> p, Account a) throws JSONException {
        String cert = p.get("login_cert");
        for (Account each : accounts.values()) {
            if (cert != null && cert.equals(each.loginCert)) {
                return session(each);
            }
        }
        return fail(CERT_EXPIRED);
    }

    private JSONObject session(Account a) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a.id);
        return ok().put("token", token).put("login_cert", a.loginCert).put("data", userJson(a))
                .put("host_list", hostsTable());
    }

    private JSONObject logout(Map<String, String> p, Account a) throws JSONException {
        String id = tokens.remove(p.get("token"));
        if (id != null) {
            accounts.get(id).loginCert = null;
        }
        return ok();
    }

    private JSONObject modifyPassword(Map<String, String> p, Account a) throws JSONException {
        if (!a.password.equals(p.get("oldpassword"))) {
            return fail(BAD_PASSWORD);
        }
        if (p.get("password") == null || p.get("password").isEmpty()) {
            return fail(BAD_PARAMS);
        }
        a.password = p.get("password");
        return ok();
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
        return sendCode(p.get(key), false);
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
                .put("account_type", 0).put("mode_config", a.config);
        return u;
    }

    /** Keeps every field but the token and the request's bookkeeping. */
    private JSONObject store(JSONObject into, Map<String, String> p) throws JSONException {
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!BOOKKEEPING.contains(e.getKey())) {
                into.put(e.getKey(), e.getValue());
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
        devices.put(physicalId, row);
        owners.put(physicalId, a.id);
        pairing.remove(physicalId);
        return row;
    }

    /** The account's row of a bound device, or null when it is not the account's. */
    private JSONObject visible(Account a, String physicalId) {
        return a.id.equals(owners.get(physicalId)) ? devices.get(physicalId) : null;
    }

    private JSONObject deviceList(Map<String, String> p, Account a) throws JSONException {
        List<String> only = p.containsKey("physical_ids") ? java.util.Arrays.asList(p.get("physical_ids").split(",")) : null;
        String types = p.get("device_types");
        JSONArray all = new JSONArray();
        for (Map.Entry<String, JSONObject> e : devices.entrySet()) {
            JSONObject row = visible(a, e.getKey());
            if (row != null && (only == null || only.contains(e.getKey()))
                    && (types == null || types.equals(String.valueOf(row.optInt("device_type"))))) {
                all.put(row);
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

    private JSONObject deviceDelete(Map<String, String> p, Account a) throws JSONException {
        String ids = p.get("physical_ids");
        if (ids == null || ids.isEmpty()) {
            return fail(BAD_PARAMS);
        }
        for (String id : ids.split(",")) {
            if (visible(a, id) == null) {
                return fail(DEVICE_NOT_EXIST);
            }
        }
        for (String id : ids.split(",")) {
            devices.remove(id);
            owners.remove(id);
            alarms.removeIf(alarm -> id.equals(alarm.optString("physical_id")));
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
                String v = e.getValue();
                row.put(e.getKey(), v.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(v) : v);
            }
        }
        return ok();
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
            if (visible(a, id) != null && (device == null || device.equals(id))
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
        List<String> gone = java.util.Arrays.asList(ids.split(","));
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

    // ------------------------------------------------------------------ helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("result", "ok");
    }

    private static JSONObject fail(String code) throws JSONException {
        return new JSONObject().put("result", code);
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
