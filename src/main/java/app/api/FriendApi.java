/*
 * Wraps the server's friend and contact endpoints. Each public method first requires a valid login
 * token, then builds an HttpRequest (or an UploadRequest) with the token and its own parameters,
 * and posts it together with a callback object. The nested callback classes turn the JSON reply
 * into ContactInfo, ContactInfoEx or plain values. They pass these, with the raw result code, to a
 * listener interface supplied by the caller. Parse errors are printed and never thrown, so a
 * non-null listener always hears back with whatever was parsed. The sync methods take a sync key
 * and return the server's new key through the listener, ready for the next call.
 */
package app.api;

import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.data.ContactInfoEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import account.ContactDao;
import account.ContactDao.ContactCallback;
import account.LoginManager;
import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.HttpRequestManager.OnHttpResultListener;
import app.http.RequestManager;
import app.http.RequestManager.JsonCallback;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;
import app.prefs.UserPrefs;
import app.util2.AppUtils;

public abstract class FriendApi {

    /**
     * Uploads a file and reports its URL to the listener.
     */
    public static TaskHandle uploadFile(String filePath, UploadListener listener) {
        // Returns null rather than a handle when there is no valid token or no path, so callers
        // must null-check the TaskHandle before using it.
        if (!LoginManager.hasValidToken() || TextUtils.isEmpty(filePath)) {
            return null;
        }
        UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_ALERT, UrlConfig.appUploadFilePath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("file_type", 3);
        // The path is attached under the form field file_name, with the same type value that is
        // sent as file_type above.
        request.setFileWithType("file_name", filePath, 3);
        // Reads back the file set on the line above, so setFileWithType must run before this line.
        // The name sent is the file's own name as reported by getFile, not the full path.
        request.addParam("name", request.getFile().getName());
        // The URL arrives later through UploadListener.onUploaded; the callback also keeps
        // filePath.
        return RequestManager.upload(request, new UploadCallback(listener, filePath));
    }

    /**
     * Update the settings of a contact. Negative share/hide values and null strings are not sent.
     */
    public static boolean updateContactRemark(String userId, String label, String noteName, int shareMoment, int hideMoment, ResultListener listener) {
        // Without a token this returns false at once. Otherwise it returns true once the contact
        // lookup has been issued. That says nothing about whether the server accepted the change,
        // which reaches only the listener.
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        final ContactDao contactDao = ContactDao.getInstance();
        if (contactDao == null) {
            return false;
        }

        // The server request is built only inside this lookup callback, because the stored
        // ContactInfo is the object that is edited and handed back to the DAO after success.
        contactDao.queryContact(userId, new ContactCallback() {
            @Override
            public void onContact(final ContactInfo info) {
                // For an unknown userId nothing is sent and the listener is not called.
                if (info == null) {
                    return;
                }

                HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendModifyPath);
                request.addParam("tokenid", LoginManager.getToken());
                request.addParam("friend_id", userId);
                // Each optional field is added to the request and also written into the looked-up
                // info. So info already carries the new values when the success branch below
                // passes it to the DAO. A null string leaves both the server value and the local
                // field as they were.
                if (label != null) {
                    request.addParam("label", label);
                    info.label = label;
                }

                if (noteName != null) {
                    request.addParam("note_name", noteName);
                    info.note = noteName;
                }

                // Zero is a real value and is sent; only negatives mean leave unchanged. Example:
                // shareMoment 0 with hideMoment -1 sends share_moment=0 and no hide_moment.
                if (shareMoment >= 0) {
                    request.addParam("share_moment", shareMoment);
                    info.sharemoment = shareMoment;
                }

                if (hideMoment >= 0) {
                    request.addParam("hide_moment", hideMoment);
                    info.hidemoment = hideMoment;
                }

                HttpRequestManager.postRequest(request, new OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject data) {
                        // On success the local contact record is updated with the new values
                        // (ContactDao.deleteContact runs the DAO's update task). The listener gets
                        // the result code whether or not the request succeeded.
                        if (ErrorCodes.isSuccess(result)) {
                            // Called with a null callback; the listener below is notified as soon
                            // as this call returns.
                            contactDao.deleteContact(info, null);
                        }

                        if (listener != null) {
                            listener.onResult(result);
                        }
                    }
                });
            }
        });

        return true;
    }

    /**
     * Sync friend request list from server.
     *
     * @param synckey empty is sent as "0"
     */
    public static boolean fetchFriendSync(String synckey, FriendRequestListener listener) {
        // This token check, and the same check in the methods below, return false without sending
        // anything. Otherwise the method returns whatever postRequest reports.
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        // Null keys also become "0", so a first sync with synckey null sends friend_synckey=0.
        // Later calls pass in the key that FriendRequestListener delivered.
        if (TextUtils.isEmpty(synckey)) {
            synckey = "0";
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendRequestPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_synckey", synckey);

        return HttpRequestManager.postRequest(request, new FriendRequestCallback(listener));
    }

    /**
     * To accept or decline an incoming friend request.
     */
    public static boolean acceptFriendRequest(String reqId, boolean accept, ResultListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendAcceptPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("request_id", reqId);
        // The boolean goes out as an integer: true gives accept=1, false gives accept=0.
        request.addParam("accept", accept ? 1 : 0);

        return HttpRequestManager.postRequest(request, new ResultCallback(listener));
    }

    /**
     * Search for users by user name, ten results per page.
     */
    public static boolean searchUsers(String username, int start, SearchListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendSearchPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("user_name", username);
        // multiple is always 1 and count is fixed at 10. start is passed through unchanged, so
        // paging is up to the caller, and the reply's addition value comes back to SearchListener
        // as from.
        request.addParam("multiple", 1);
        request.addParam("start", start);
        request.addParam("count", 10);

        return HttpRequestManager.postRequest(request, new SearchCallback(listener));
    }

    /**
     * Get user info by user_id.
     */
    public static boolean addFriend(String userId, ContactInfoListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        // Posts friend_id to the add endpoint. The reply's data object, if there is one, comes
        // back as a ContactInfoEx through ContactInfoListener.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendAddPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_id", userId);

        return HttpRequestManager.postRequest(request, new ContactInfoCallback(listener));
    }

    /**
     * Sync the contact list.
     *
     * @param synckey empty is sent as "0"
     */
    public static boolean fetchContactSync(String synckey, final ContactSyncListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        if (TextUtils.isEmpty(synckey)) {
            synckey = "0";
        }

        // Unlike the other friend calls, this one goes to the access host and names its parameters
        // token and sync_key instead of tokenid and friend_synckey.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_ACCESS, UrlConfig.snsFriendListPath);
        request.addParam("token", LoginManager.getToken());
        request.addParam("sync_key", synckey);

        return HttpRequestManager.postRequest(request, new ContactSyncCallback(listener));
    }

    /**
     * Delete a friend.
     */
    public static boolean deleteFriend(String userId, ResultListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        }

        // Only the result code is reported; no local contact data is touched here.
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.friendDeletePath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("friend_id", userId);

        return HttpRequestManager.postRequest(request, new ResultCallback(listener));
    }

    public static interface ResultListener {
        /**
         * Callback with the result code of the request.
         */
        abstract void onResult(int result);
    }

    /**
     * Adapts OnHttpResultListener to ResultListener by forwarding the result code and ignoring the
     * JSON body. With a null listener the reply is simply dropped.
     */
    static class ResultCallback implements OnHttpResultListener {
        ResultListener listener;

        public ResultCallback(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

    }

    public static interface SearchListener {
        /**
         * @param list {@link ContactInfoEx}
         * @param from the "addition" value of the response
         */
        abstract void onSearchResult(int result, List list, int from);
    }

    static class SearchCallback implements OnHttpResultListener {
        SearchListener listener;

        public SearchCallback(SearchListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            // from stays 0 and the list stays null unless the result is a success. Because the
            // listener call sits in finally, a parse error still delivers the result, with
            // whatever list had been built by then.
            int from = 0;
            List searchList = null;
            try {
                if (ErrorCodes.isSuccess(result)) {
                    searchList = new ArrayList<ContactInfoEx>();
                    // Both data and addition are required on success. If either is missing, the
                    // caught JSONException leaves an empty list and from 0.
                    JSONArray array = data.getJSONArray("data");
                    from = data.getInt("addition");
                    for (int i = 0; i < array.length(); i++) {
                        ContactInfoEx user = ContactInfoEx.createFromJson(array.getJSONObject(i));
                        searchList.add(user);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onSearchResult(result, searchList, from);
                }
            }
        }

    }

    public static interface ContactInfoListener {
        abstract void onContactInfo(int result, ContactInfoEx user);
    }

    static class ContactInfoCallback implements OnHttpResultListener {
        ContactInfoListener listener;

        public ContactInfoCallback(ContactInfoListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            // user stays null on failure, when the reply has no data key, or when parsing throws;
            // the result code is delivered in every case.
            ContactInfoEx user = null;
            try {
                if (ErrorCodes.isSuccess(result) && data.has("data")) {
                    user = ContactInfoEx.createFromJson(data.getJSONObject("data"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onContactInfo(result, user);
                }
            }
        }

    }

    public static interface FriendRequestListener {
        abstract void onFriendRequests(int result, String synckey, List requests, List notices);
    }

    static class FriendRequestCallback implements OnHttpResultListener {
        FriendRequestListener listener;

        public FriendRequestCallback(FriendRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            // Both lists are created before parsing, so the listener always gets non-null lists,
            // empty on failure. synckey stays null unless parsing reached friend_synckey.
            String synckey = null;
            List requests = new ArrayList<ContactInfo>();
            List notices = new ArrayList<ContactInfo>();
            try {
                if (ErrorCodes.isSuccess(result)) {
                    JSONObject content = data.getJSONObject("data");
                    // friend_synckey is required: if it is missing, the exception skips the lists,
                    // both arrive empty, and synckey is null.
                    synckey = content.getString("friend_synckey");
                    if (content.has("friend_request_list")) {
                        JSONArray array = content.getJSONArray("friend_request_list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            ContactInfo req = ContactInfo.createFromJson(object);
                            // Entries that ContactInfo cannot build are skipped, not added to
                            // either list.
                            if (req == null) {
                                continue;
                            }
                            // The add flag picks the list: add 0 puts the entry in requests, and
                            // any other value, such as 1, puts it in notices. A missing add key
                            // throws and ends parsing, and the entries added before it are still
                            // delivered.
                            if (object.getInt("add") == 0) {
                                requests.add(req);
                            } else {
                                notices.add(req);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onFriendRequests(result, synckey, requests, notices);
                }
            }
        }

    }

    public static interface ContactSyncListener {
        /**
         * Callback for contact sync result.
         *
         * @param syncList list of {@link ContactInfo}
         * @param deleteList list of strings from "del_contact_list"
         */
        abstract void onSyncResult(int result, String synckey, List syncList, List deleteList);
    }

    static class ContactSyncCallback implements OnHttpResultListener {
        ContactSyncListener listener;

        public ContactSyncCallback(ContactSyncListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject data) {
            // On failure syncList and deleteList are both null. On success syncList is at least an
            // empty list, but deleteList stays null unless del_contact_list is present. Callers
            // must handle null as well as empty.
            String synckey = null;
            List syncList = null;
            List deleteList = null;
            try {
                if (ErrorCodes.isSuccess(result)) {
                    JSONObject content = data.getJSONObject("data");
                    // If contact_synckey is missing, the exception also leaves syncList null,
                    // since the list is created only after this line.
                    synckey = content.getString("contact_synckey");

                    syncList = new ArrayList<ContactInfo>();

                    if (content.has("mod_contact_list")) {
                        JSONArray array = content.getJSONArray("mod_contact_list");
                        for (int i = 0; i < array.length(); i++) {
                            ContactInfo info = ContactInfo.createFromJson(array.getJSONObject(i));
                            if (info != null) {
                                syncList.add(info);
                            }
                        }
                    }

                    if (content.has("del_contact_list")) {
                        deleteList = new ArrayList<String>();
                        JSONArray array = content.getJSONArray("del_contact_list");
                        for (int i = 0; i < array.length(); i++) {
                            deleteList.add(array.getString(i));
                        }
                    }

                    // Support entries are appended to syncList after the modified contacts, so one
                    // list carries both kinds to the listener.
                    if (content.has("support_contact_list")) {
                        JSONArray array = content.getJSONArray("support_contact_list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            ContactInfo info = ContactInfo.createFromJson(obj);
                            if (info != null) {
                                // Both username and nickname are overwritten with the same
                                // localized resource string, whatever the server sent.
                                info.username = AppUtils.getStringRes(R.string.txt_public_name);
                                info.nickname = AppUtils.getStringRes(R.string.txt_public_name);
                                syncList.add(info);
                            }
                            // The id is read even when createFromJson returned null. Each entry
                            // with a non-empty id writes the same preference key, so with several
                            // entries the last one wins. A missing id throws and stops parsing,
                            // and the listener still gets what was collected.
                            String supportId = obj.getString("id");
                            if (!TextUtils.isEmpty(supportId)) {
                                UserPrefs.putUserString("support_list_id", supportId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (listener != null) {
                    listener.onSyncResult(result, synckey, syncList, deleteList);
                }
            }
        }
    }

    public static interface UploadListener {
        abstract void onUploaded(int result, String url);
    }

    public static class UploadCallback implements JsonCallback {
        UploadListener listener;

        String filename;
        public UploadCallback(UploadListener listener, String filename) {
            this.listener = listener;
            this.filename = filename;
        }

        @Override
        public void onJson(int result, JSONObject data) {
            // Here the listener call sits after the try instead of in finally. It still runs,
            // because every Exception is caught. url is null on failure or when the reply has no
            // url.
            String url = null;
            try {
                if (ErrorCodes.isSuccess(result)) {
                    url = data.getString("url");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onUploaded(result, url);
            }
        }

    }

}
