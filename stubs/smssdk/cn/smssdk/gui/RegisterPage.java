/* Stand-in for the MobTech SMSSDK register page helpers: the phone's own country, from its locale. */
package cn.smssdk.gui;

import android.content.Context;

import java.util.Locale;

import cn.smssdk.SMSSDK;

public class RegisterPage {
    /** {display name, calling code} of the phone's locale country, or null when it has none. */
    public static String[] getCurrentCountry(Context context) {
        String region = context.getResources().getConfiguration().locale.getCountry();
        if (region == null || region.isEmpty()) {
            region = Locale.getDefault().getCountry();
        }
        return SMSSDK.getCountry(region);
    }

    /** The calling code of the phone's locale country, or null. */
    public static String getCurCountryCode(Context context) {
        String[] country = getCurrentCountry(context);
        return country == null ? null : country[1];
    }
}
