/*
 * Stand-in for the MobTech SMSSDK country picker page. The picker's country list comes from the
 * SMS service, which is unavailable here, so show() reports nothing back: it is as if the user
 * closed the page without choosing.
 */
package cn.smssdk.gui;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class CountryPage {
    public interface OnCountryPageListener {
        void OnChooseResult(String id, HashMap<String, String> countryRules);
    }

    private OnCountryPageListener listener;
    private String countryId;
    private HashMap<String, String> countryRules;

    public void setListener(OnCountryPageListener listener) {
        this.listener = listener;
    }

    public void setCountryId(String countryId) {
        this.countryId = countryId;
    }

    public void setCountryRuls(HashMap<String, String> rules) {
        this.countryRules = rules;
    }

    public void show(Context context, Intent intent) {
    }
}
