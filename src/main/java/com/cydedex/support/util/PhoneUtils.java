/*
 * Reports the CPU type, features, core count and speed, parsed from the kernel's cpuinfo and
 * cpufreq files, and builds a device identifier. getCPUInfo parses the CPU data once and caches it
 * in gCpuInfo, and the model, feature and NEON checks all read that cached object. getDeviceId
 * tries the Wi-Fi MAC, IMEI, SIM serial and then a stored random UUID, and returns the first one
 * available, prefixed with its source.
 */
package com.cydedex.support.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cydedex.support.helper.Profile;

import java.util.UUID;

public final class PhoneUtils {

    public static final int CPU_TYPE_UNKNOWN = 0;
    public static final int CPU_FEATURE_UNKNOWS = 0;

    public static final int CPU_TYPE_ARMV5TE = 1;
    /**
     * Types and features each use bit positions four bits apart: 1, 16 and 256.
     */
    public static final int CPU_TYPE_ARMV6 = CPU_TYPE_ARMV5TE << 4;
    public static final int CPU_TYPE_ARMV7 = CPU_TYPE_ARMV6 << 4;

    public static final int CPU_FEATURE_VFP = 1;
    public static final int CPU_FEATURE_VFPV3 = CPU_FEATURE_VFP << 4;
    public static final int CPU_FEATURE_NEON = CPU_FEATURE_VFPV3 << 4;

    public static final boolean IsX86() {
        return ("x86".equalsIgnoreCase(Build.CPU_ABI));
    }

    public static final String getCpuString() {
        return Utils.read("/proc/cpuinfo", false);
    }

    private static CPUInfo gCpuInfo = null;

    /**
     * Built on the first call and reused afterwards, so later changes in the files are not seen.
     */
    public static final CPUInfo getCPUInfo() {
        if (gCpuInfo == null) {
            gCpuInfo = parseCPUInfo(getCpuString());
            gCpuInfo.mCPUMaxFreq = getMaxCpuFreq();
        }
        return gCpuInfo;
    }

    private static final long getMaxCpuFreq() {
        long result = 0l;
        String text = Utils.read("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", true);
        if (!TextUtils.isEmpty(text)) {
            // A non-numeric value makes parseLong throw NumberFormatException, which is not caught
            // here.
            result = Long.parseLong(text.trim());
        }
        return result;
    }

    private static final CPUInfo parseCPUInfo(String text) {
        CPUInfo ci = new CPUInfo();

        if (!TextUtils.isEmpty(text)) {
            // The first matching architecture wins, so text naming both ARMv5 and ARMv7 is typed
            // as ARMv5.
            if (text.contains("ARMv5")) {
                ci.mCPUType = CPU_TYPE_ARMV5TE;
            }
            else if (text.contains("ARMv6")) {
                ci.mCPUType = CPU_TYPE_ARMV6;
            }
            else if (text.contains("ARMv7")) {
                ci.mCPUType = CPU_TYPE_ARMV7;
            }

            if (text.contains("neon")) {
                ci.mCPUFeature |= CPU_FEATURE_NEON;
            }

            if (text.contains("vfpv3")) {
                ci.mCPUFeature |= CPU_FEATURE_VFPV3;
            }
            // Text holding "vfpv3" also contains "vfp", so such a CPU gets both bits: 16 | 1 = 17,
            // or 273 with NEON.
            if (text.contains("vfp")) {
                ci.mCPUFeature |= CPU_FEATURE_VFP;
            }

            int index = -1;
            // Counts the lower-case word by deleting one occurrence at a time; the text from here
            // on no longer holds it.
            while ((index = text.indexOf("processor")) >= 0) {
                ci.mCPUCount++;
                text = text.replaceFirst("processor", "");
            }
            // At least one CPU is reported when none is found.
            ci.mCPUCount = (ci.mCPUCount == 0) ? 1 : ci.mCPUCount;

            index = text.indexOf("BogoMIPS");
            if (index >= 0) {
                text = text.substring(index + "BogoMIPS".length());
                // The value is read only up to a CRLF pair; with plain LF line endings mBogoMips
                // stays 0.
                index = text.indexOf("\r\n");
                if (index >= 0) {
                    ci.mBogoMips = Float.parseFloat(text.substring(0, index).replace(":", "").trim());
                }
            }
        }

        return ci;
    }

    public static final int getCpuModel() {
        CPUInfo in = getCPUInfo();
        return in.mCPUType;
    }

    public static final int getCpuFeature() {
        CPUInfo in = getCPUInfo();
        return in.mCPUFeature;
    }

    public static final boolean IsHaveNeonFeature() {
        // For example, a feature value of 257 masks to 256, so NEON counts as present.
        return (getCpuFeature() & CPU_FEATURE_NEON) == CPU_FEATURE_NEON;
    }

    public static boolean IsSupportGLRender() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && IsHaveNeonFeature());
    }

    public static final class CPUInfo {
        public long mCPUMaxFreq = 0;
        public int mCPUType = 0;
        public int mCPUCount = 0;
        public int mCPUFeature = 0;
        public float mBogoMips = 0f;

        public CPUInfo() {

        }
    }

    public static String getDeviceId(Context context) {
        String imei = null;
        StringBuilder deviceId = new StringBuilder();

        try {
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            String wifiMac = wm.getConnectionInfo().getMacAddress();
            // A MAC that is empty or equal to this fixed value is passed over, and the next source
            // is tried.
            if (!TextUtils.isEmpty(wifiMac) && !"02:00:00:00:00:00".equals(wifiMac)) {
                deviceId.append("mac:");
                deviceId.append(wifiMac);
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //is Phone?
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // Each source sits in its own try block, so one that throws falls through to the next.
        try {
            imei = tm.getDeviceId();
            if(!TextUtils.isEmpty(imei)){
                deviceId.append("imei:");
                deviceId.append(imei);
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            imei = tm.getSimSerialNumber();
            if (!TextUtils.isEmpty(imei)) {
                deviceId.append("ssn:");
                deviceId.append(imei);
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The UUID is read back through Profile under a fixed key before a new one is made, so
            // it is reused once written. If every source fails, the result is the empty string.
            imei = Profile.readString("Device_UUID_Sign",null);
            if(TextUtils.isEmpty(imei)) {
                imei = getUUID(context);
                Profile.writeString("Device_UUID_Sign",imei);
            }
            if (!TextUtils.isEmpty(imei)) {
                deviceId.append("uuid:");

                deviceId.append(imei);
                return deviceId.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceId.toString();
    }

    /**
     * Get uuid
     */
    public static String getUUID(final Context context) {
        // The context is not used; each call returns a new random UUID.
        return UUID.randomUUID().toString();
    }
}
