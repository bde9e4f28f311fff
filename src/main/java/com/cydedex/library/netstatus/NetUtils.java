package com.cydedex.library.netstatus;

/**
 * Network kinds reported to NetChangeObserver.
 */
public class NetUtils {

    public enum NetType {
        WIFI, MOBILE, NONE
    }
}
