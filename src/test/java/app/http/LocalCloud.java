package app.http;



import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers each path with a fixed JSON body and keeps
 * the form or query parameters of the last request to each path; UrlConfig's hosts point at it.
 */
public class LocalCloud {
    private final HttpServer server;
    private final Map<String, String> replies = new HashMap<>();
    public final Map<String, Map<String, String>> received = new HashMap<>();

    public LocalCloud() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            String form = body.size() > 0 ? body.toString("UTF-8") : query;
            received.put(path, parse(form));
            String reply = replies.containsKey(path) ? replies.get(path) : "{\"result\":\"404\"}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        JSONObject hosts = new JSONObject();
        for (String key : new String[]{"app_address", "alarm_address", "mng_address", "moments", "ai_server", "upgrade_address"}) {
            hosts.put(key, new JSONArray().put(host));
        }
        hosts.put("user_conn", new JSONArray().put("127.0.0.1:" + server.getAddress().getPort())); // the device SDK's access server
        UrlConfig.loadHosts(hosts);
    }

    public LocalCloud reply(String path, String json) {
        replies.put(path, json);
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> map = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    /** Signs in user "u1" with token "tok-1" through LoginManager, as the e-mail login screen does. */
    public void signIn() throws Exception {
        reply(UrlConfig.userLoginPath, "{\"result\":\"ok\",\"token\":\"tok-1\","
                + "\"data\":{\"id\":\"u1\",\"email\":\"ann@example.com\",\"nickname\":\"Ann\"}}");
        final int[] code = {Integer.MIN_VALUE};
        account.LoginManager.loginByEmail("ann@example.com", "secret", "", "", (result, json) -> code[0] = result);
        await(() -> code[0] != Integer.MIN_VALUE);
    }

    /** Runs the main looper until done returns true (at most 30 s): Screens.await. */
    public static void await(Callable<Boolean> done) throws Exception {
        com.cydedex.Screens.await(done);
    }
}
