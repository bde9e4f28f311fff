/*
 * Stand-in of the native Wi-Fi SmartLink provisioning library (SmartLinkAPI, JNI; not served by
 * any registry). It sends nothing over the air: it keeps the network being offered, and the
 * stand-in devices of com.libcore.ClientCore answer the EzLink listen that follows.
 */
package com.evdavel.wifi;

public class SmartLinkAPI {
    protected static boolean started;
    protected static String offeredSsid;

    public static synchronized void SmartLinkStartup() {
        started = true;
    }

    public static synchronized void SmartLinkRun(String ssid, String password, int language) {
        if (started) offeredSsid = ssid;
    }

    public static synchronized void SmartLinkStop() {
        offeredSsid = null;
    }

    public static synchronized void SmartLinkClearup() {
        started = false;
        offeredSsid = null;
    }
}
