/*
 * Stand-in for the MobTech SMSSDK (SMS verification service, not served on Maven Central).
 * The service cannot be reached from here: every request is answered, on the main thread, with
 * result RESULT_ERROR and a Throwable saying the service is unavailable. Country data comes from
 * libphonenumber and the JVM locales.
 */
package cn.smssdk;

import android.os.Handler;
import android.os.Looper;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;

    private static final List<EventHandler> handlers = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void initSDK(android.content.Context context) {
    }

    public static synchronized void registerEventHandler(EventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public static synchronized void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getSupportedCountries() {
        reportUnavailable(EVENT_GET_SUPPORTED_COUNTRIES);
    }

    public static void getVerificationCode(String countryCode, String phone) {
        reportUnavailable(EVENT_GET_VERIFICATION_CODE);
    }

    /** {display name, calling code} of a region id such as "US", or null when it is unknown. */
    public static String[] getCountry(String regionId) {
        if (regionId == null) {
            return null;
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionId.toUpperCase(Locale.US));
        if (code == 0) {
            return null;
        }
        return new String[]{new Locale("", regionId).getDisplayCountry(), String.valueOf(code)};
    }

    private static void reportUnavailable(final int event) {
        final List<EventHandler> targets;
        synchronized (SMSSDK.class) {
            targets = new ArrayList<>(handlers);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler h : targets) {
                    h.afterEvent(event, RESULT_ERROR, new Throwable("SMS verification service unavailable"));
                }
            }
        });
    }
}
