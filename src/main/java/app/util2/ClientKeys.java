package app.util2;

import app.prefs.DecodePrefs;

/**
 * The app keys handed to the device SDK when it starts (ClientCore.Initialize). They are settings
 * ("key_client_key" for the current platform, "key_client_key_old" for the old one), empty until
 * set.
 */
public class ClientKeys {

    public static String getKey() {
        return DecodePrefs.getDecodeString("key_client_key", "");
    }

    public static String getClientKey() {
        return DecodePrefs.getDecodeString("key_client_key_old", "");
    }
}
