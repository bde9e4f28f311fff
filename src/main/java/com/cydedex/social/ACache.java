package com.cydedex.social;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Small file-backed cache: each key is one file under the app's cache folder holding the expiry
 * time and the value. An expired or unreadable entry reads as null and is removed.
 */
public final class ACache {
    private static ACache instance;
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static synchronized ACache get(Context context) {
        if (instance == null) {
            instance = new ACache(new File(context.getCacheDir(), "ACache"));
        }
        return instance;
    }

    private File fileFor(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()));
    }

    /** Keeps value for saveTime seconds. */
    public synchronized void put(String key, JSONArray value, int saveTime) {
        long expiry = System.currentTimeMillis() + saveTime * 1000L;
        try (FileOutputStream out = new FileOutputStream(fileFor(key))) {
            out.write((expiry + "\n" + value.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized JSONArray getAsJSONArray(String key) {
        File file = fileFor(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
            String text = new String(data, 0, n, StandardCharsets.UTF_8);
            int nl = text.indexOf('\n');
            if (nl > 0 && Long.parseLong(text.substring(0, nl)) > System.currentTimeMillis()) {
                return new JSONArray(text.substring(nl + 1));
            }
        } catch (IOException | NumberFormatException | JSONException e) {
            e.printStackTrace();
        }
        file.delete();
        return null;
    }
}
