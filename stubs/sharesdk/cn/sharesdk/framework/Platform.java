/*
 * Stand-in for ShareSDK (MobTech share and sign-in SDK, not served): a social platform. There is
 * no social service here, so every action answers its listener with an error at once.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1;
    public static final int ACTION_GETTING_FRIEND_LIST = 2;
    public static final int ACTION_SHARE = 9;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_CUSTOMER = 10;

    public static class ShareParams {
        private final HashMap<String, Object> params = new HashMap<>();

        public void setText(String text) {
            params.put("text", text);
        }

        public void setImageUrl(String url) {
            params.put("imageUrl", url);
        }
    }

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    public void SSOSetting(boolean disabled) {
    }

    public void removeAccount() {
    }

    private void unavailable(int action) {
        if (listener != null) {
            listener.onError(this, action, new UnsupportedOperationException(name + " is not available"));
        }
    }

    public void showUser(String account) {
        unavailable(ACTION_USER_INFOR);
    }

    public void share(ShareParams params) {
        unavailable(ACTION_SHARE);
    }

    public void listFriend(int count, int page, String account) {
        unavailable(ACTION_GETTING_FRIEND_LIST);
    }

    public void customerProtocol(String url, String method, short customerAction,
                                 HashMap<String, Object> values, HashMap<String, String> filePaths) {
        unavailable(customerAction);
    }
}
