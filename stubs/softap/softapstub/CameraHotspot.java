/*
 * Stand-in of a camera's own hotspot web server, which a camera in set-up mode serves on its own
 * Wi-Fi for the soft-AP add (app/api/SoftApClient). It is no copy of the camera's firmware: a small
 * HTTP server on 127.0.0.1, that the system property "softap.host" points the program at, answering
 * the plain requests from its own state: the Wi-Fi networks in the camera's range (wlaninfo.cgi) and
 * the home Wi-Fi, adding token and camera count that the phone hands it (output.cgi), which it keeps.
 * The keyed requests (init.cgi and the "secret" forms) are not served: their key is a placeholder in
 * the source. Used from tests and from the README's start command.
 */
package softapstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraHotspot {
    private static CameraHotspot running;
    private final HttpServer server;
    private final List<String> networks = new ArrayList<>();
    /** What the phone handed over on output.cgi: Username (the SSID), Password, Userid, Client_count. */
    private final Map<String, String> given = new HashMap<>();

    private CameraHotspot() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/wlaninfo.cgi", ex -> answer(ex, this::networks));
        server.createContext("/cgi-bin/output.cgi", ex -> {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(ex, () -> join(form));
        });
        server.start();
    }

    /** A camera fresh in set-up mode that sees the given networks. The program reads "softap.host"
     * once, so one server serves the whole run: a later start resets it. */
    public static synchronized CameraHotspot start(String... inRange) throws IOException {
        if (running == null) {
            running = new CameraHotspot();
            System.setProperty("softap.host", "http://127.0.0.1:" + running.server.getAddress().getPort());
        }
        synchronized (running) {
            running.networks.clear();
            running.networks.addAll(Arrays.asList(inRange));
            running.given.clear();
        }
        return running;
    }

    /** What the phone has handed the camera so far (empty before output.cgi). */
    public synchronized Map<String, String> given() {
        return new HashMap<>(given);
    }

    private synchronized JSONObject networks() throws JSONException {
        // a 2.4 GHz camera
        return new JSONObject().put("result", "ok").put("data", new JSONArray(networks)).put("is_sup_5g", 0);
    }

    /** The home Wi-Fi the camera is to join: kept; a form without a network name is refused. */
    private synchronized JSONObject join(String form) throws JSONException {
        Map<String, String> p = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        if (p.getOrDefault("Username", "").isEmpty()) {
            return new JSONObject().put("result", "-1");
        }
        given.putAll(p);
        // a camera of the new platform, which then announces itself to the cloud
        return new JSONObject().put("result", "ok").put("is_new", 1);
    }

    private interface Answer {
        JSONObject get() throws JSONException;
    }

    private static void answer(HttpExchange ex, Answer answer) throws IOException {
        byte[] out;
        try {
            out = answer.get().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
