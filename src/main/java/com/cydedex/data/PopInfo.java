/*
 * Caches the server's app-wide settings response. Cloud storage and playback flags go straight
 * into DecodePrefs, while the popup, promotion page, bottom ad, top banners and unread count are
 * parsed into static shared objects. parseFromJson fills those objects and then calls
 * persistPopInfo, which compares their versions with user preferences to decide which popup or
 * promotion to flag and what ad state to record. All state is static, so every parse updates the
 * same instances every caller sees, and fields missing from a response keep their earlier values.
 */
package com.cydedex.data;

import android.text.TextUtils;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model2.JsonModel;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.util2.UrlUtils;

/**
 * Declared abstract with only static members, so it is used through its static methods and nested
 * models alone.
 */
public abstract class PopInfo {

    /**
     * Created once when the class loads and updated in place by each parse; the getters hand out
     * these same instances.
     */
    private static MainPopup mainPopup = new MainPopup();
    private static PromotionPage promotionPage = new PromotionPage();
    private static MainBotad mainBotad = new MainBotad();
    private static List<Banner> banners = new ArrayList<Banner>();
    /**
     * Public, unlike the other holders, so it can be read or reassigned directly as well as
     * through getMsgList.
     */
    public static MsgList msgList = new MsgList();

    /**
     * 解析并来加解析到缓存
     */
    public static boolean parseFromJson(JSONObject jsonObj) {
        // All three required ints are read before anything is stored, so a response missing one of
        // them returns false without touching DecodePrefs. A later exception also returns false,
        // skips persistPopInfo and prints nothing, but prefs already written stay written.
        try {
            int alarm_saved_time = jsonObj.getInt("alarm_saved_time");//告警云存储时间

            int cloud_free_time = jsonObj.getInt("cloud_free_time");//lite云免费时间

            int cvr_service_status = jsonObj.getInt("cvr_service_status");//连续视频存储服务状态

            DecodePrefs.putDecodeInt("key_alarm_saved_time",alarm_saved_time);

            DecodePrefs.putDecodeInt("key_cloud_free_time",cloud_free_time);

            DecodePrefs.putDecodeInt("key_cvr_service_status",cvr_service_status);

            // Both flags are optional; when one is absent, its stored value is left unchanged.
            if(jsonObj.has("playback_flag")) {
                int playback_flag = jsonObj.getInt("playback_flag");//是否使用私有云播放
                Logger.logDebugMessage("playback_flag = " + playback_flag);
                DecodePrefs.putDecodeInt("key_use_private_cloud_play",playback_flag);
            }

            if(jsonObj.has("op_report_flag")) {
                int op_report_flag = jsonObj.getInt("op_report_flag");//是否使用上传私有云标志位
                Logger.logDebugMessage("op_report_flag = " + op_report_flag);
                DecodePrefs.putDecodeInt("key_op_report_flag",op_report_flag);
            }

            // Each sub-object that is present is parsed into the existing static instance, so keys
            // absent inside it keep their previous values.
            if (jsonObj.has("popup_list")) {
                JSONObject popJson = jsonObj.getJSONObject("popup_list");
                if (popJson != null && popJson.has("main_popup"))
                    getMainPopup().fromJsonObj(popJson.getJSONObject("main_popup"));
                if (popJson != null && popJson.has("promotion_page"))
                    getPromotionPage().fromJsonObj(popJson.getJSONObject("promotion_page"));
                if (popJson != null && popJson.has("main_botad"))
                    getMainBotad().fromJsonObj(popJson.getJSONObject("main_botad"));
                // The shared static list is replaced with the received banners when they are
                // present.
                if (popJson != null && popJson.has("main_top_banner")) {
                    // A malformed banner entry throws after the list was cleared, leaving only the
                    // banners parsed before it.
                    JSONArray topBanners = popJson.getJSONArray("main_top_banner");
                    getBanners().clear();
                    for (int i = 0; i < topBanners.length(); i++) {
                        Banner banner = new Banner();
                        banner.fromJsonObj(topBanners.getJSONObject(i));
                        getBanners().add(banner);
                    }
                }
                // message_list is read from the top-level object, but only when popup_list is also
                // present; otherwise the unread count stays at its last parsed value.
                if (jsonObj.has("message_list")) {
                    JSONObject msgList = jsonObj.getJSONObject("message_list");
                    if (msgList != null)
                        getMsgList().fromJsonObj(msgList);
                }
            }
            // Reached only when parsing finished without an exception.
            persistPopInfo();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Can also be called on its own; it writes from the current static objects, whose versions are
     * 0 when nothing has been parsed.
     */
    public static void persistPopInfo() {
        int mainPopupVersion = mainPopup.version;
        String mainPopupUrl = mainPopup.url;
        int mainPopupTime = mainPopup.time;
        // The popup is flagged only when its version rises above the last stored one. Example:
        // stored 3 and received 4 sets the flag and stores 4, and a later response with 4 again
        // changes nothing. With the default version 0 and stored default 0, nothing is flagged.
        if (mainPopupVersion > UserPrefs.getUserInt("key_show_home_main_popup_version", 0)) {
            UserPrefs.putUserBoolean("key_show_home_main_popup", true);
            UserPrefs.putUserInt("key_show_home_main_popup_version", mainPopupVersion);
            UserPrefs.putUserString("key_show_home_main_popup_url", mainPopupUrl);
            UserPrefs.putUserInt("key_show_home_main_popup_time", mainPopupTime);
        }

        int promotionVersion = promotionPage.version;
        String promotionUrl = promotionPage.url;
        String promotionLink = promotionPage.link;
        int promotionTime = promotionPage.time;
        // Same version rule as the popup, but the show flag is set only for a non-empty url.
        // Version, url, link and time are stored either way, and the image is requested through
        // the token-built URL so it is loaded before display.
        if (promotionVersion > UserPrefs.getUserInt("key_promotion_page_version", 0)) {
            if (!TextUtils.isEmpty(promotionUrl))
                UserPrefs.putUserBoolean("key_promotion_page", true);
            UserPrefs.putUserInt("key_promotion_page_version", promotionVersion);
            UserPrefs.putUserString("key_promotion_page_url", promotionUrl);
            UserPrefs.putUserString("key_promotion_page_link_url", promotionLink);
            UserPrefs.putUserInt("key_promotion_page_time", promotionTime);
            //图片加载
            ImageLoader.loadImage(UrlUtils.buildUrlWithToken(promotionUrl), null);
        }

        // Written on every call, whether or not message_list came in this response.
        int unReadNum = msgList.messages;
        UserPrefs.userPrefs().commitInt("key_unread_msg_number", unReadNum);

        int mainAdVersion = mainBotad.version;
        String mainAdUrl = mainBotad.url;
        String mainAdLink = mainBotad.link;
        int mainAdTime = mainBotad.time;
        // key_main_ad_same becomes true when no version was stored yet, false when the stored
        // version differs, and is left as is when equal; the new version is then always stored.
        // Example: a first run with 5 gives true and stores 5, then 6 gives false and stores 6,
        // then 6 again leaves it false.
        if (UserPrefs.userPrefs().getInt("key_main_ad_version", -1) == -1) {
            UserPrefs.putUserBoolean("key_main_ad_same", true);
        } else if (UserPrefs.userPrefs().getInt("key_main_ad_version", -1) != mainAdVersion) {
            UserPrefs.putUserBoolean("key_main_ad_same", false);
        }
        UserPrefs.putUserInt("key_main_ad_version", mainAdVersion);
        UserPrefs.putUserString("key_main_ad_url", mainAdUrl);
        UserPrefs.putUserString("key_main_ad_link", mainAdLink);
        UserPrefs.putUserInt("key_main_ad_time", mainAdTime);
    }

    public static MainPopup getMainPopup() {
        return mainPopup;
    }

    public static PromotionPage getPromotionPage() {
        return promotionPage;
    }

    public static MainBotad getMainBotad() {
        return mainBotad;
    }

    public static List<Banner> getBanners() {
        return banners;
    }

    public static MsgList getMsgList() {
        return msgList;
    }

    /**
     * Top-banner model: only keys present in the JSON overwrite fields, so a banner without an id
     * keeps the default "aaaa".
     */
    public static class Banner extends JsonModel {
        private static final long serialVersionUID = 1L;

        public String id = "aaaa";
        public String url;
        public String link;
        public int redirect;
        public int version = 0;
        public String title;

        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            // A key holding the wrong type throws JSONException part-way, returning false with the
            // earlier fields already set.
            try {
                if (jsonObj.has("id")) id = jsonObj.getString("id");
                if (jsonObj.has("url")) url = jsonObj.getString("url");
                if (jsonObj.has("link")) link = jsonObj.getString("link");
                if (jsonObj.has("redirect")) redirect = jsonObj.getInt("redirect");
                if (jsonObj.has("version")) version = jsonObj.getInt("version");
                if (jsonObj.has("title")) title = jsonObj.getString("title");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public JSONObject toJsonObj() {
            JSONObject jsonObject = super.toJsonObj();
            try {
                jsonObject.put("id", id);
                jsonObject.put("url", url);
                jsonObject.put("link", link);
                jsonObject.put("redirect", redirect);
                jsonObject.put("version", version);
                jsonObject.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Home popup model read by persistPopInfo, where version decides whether the popup is flagged
     * again.
     */
    public static class MainPopup extends JsonModel {
        private static final long serialVersionUID = 1L;

        public String url;
        public String link;
        public int time;
        public int version = 0;

        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            try {
                if (jsonObj.has("url")) url = jsonObj.getString("url");
                if (jsonObj.has("link")) link = jsonObj.getString("link");
                if (jsonObj.has("time")) time = jsonObj.getInt("time");
                if (jsonObj.has("version")) version = jsonObj.getInt("version");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public JSONObject toJsonObj() {
            JSONObject jsonObject = super.toJsonObj();
            try {
                jsonObject.put("url", url);
                jsonObject.put("link", link);
                jsonObject.put("time", time);
                jsonObject.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Bottom-ad model; content defaults to an empty string, and persistPopInfo stores only its
     * version, url, link and time.
     */
    public static class MainBotad extends JsonModel {
        private static final long serialVersionUID = 1L;

        public String url;
        public String link;
        public int time;
        public int version = 0;
        public String content = "";

        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            try {
                if (jsonObj.has("url")) url = jsonObj.getString("url");
                if (jsonObj.has("link")) link = jsonObj.getString("link");
                if (jsonObj.has("time")) time = jsonObj.getInt("time");
                if (jsonObj.has("version")) version = jsonObj.getInt("version");
                if (jsonObj.has("content")) content = jsonObj.getString("content");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public JSONObject toJsonObj() {
            JSONObject jsonObject = super.toJsonObj();
            try {
                jsonObject.put("url", url);
                jsonObject.put("link", link);
                jsonObject.put("time", time);
                jsonObject.put("version", version);
                jsonObject.put("content", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Promotion page model; persistPopInfo stores link under its own key and preloads the image at
     * url.
     */
    public static class PromotionPage extends JsonModel {
        private static final long serialVersionUID = 1L;

        public String url;
        public String link;
        public int time;
        public int version = 0;

        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            try {
                if (jsonObj.has("url")) url = jsonObj.getString("url");
                if (jsonObj.has("link")) link = jsonObj.getString("link");
                if (jsonObj.has("time")) time = jsonObj.getInt("time");
                if (jsonObj.has("version")) version = jsonObj.getInt("version");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public JSONObject toJsonObj() {
            JSONObject jsonObject = super.toJsonObj();
            try {
                jsonObject.put("url", url);
                jsonObject.put("link", link);
                jsonObject.put("time", time);
                jsonObject.put("version", version);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Holds only the unread count that persistPopInfo writes; a response without messages keeps
     * the previous count.
     */
    public static class MsgList extends JsonModel {
        private static final long serialVersionUID = 1L;

        public int messages;

        @Override
        public boolean fromJsonObj(JSONObject jsonObj) {
            try {
                if (jsonObj.has("messages")) messages = jsonObj.getInt("messages");
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }
    }

}
