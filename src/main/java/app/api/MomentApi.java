/*
 * Builds and sends token-authenticated requests for a feed of moments: uploading a file, posting
 * moments and comments, deleting, and fetching a moment, a friend's pictures, a comment list and a
 * friend's moment page. Each static entry point first checks LoginManager.hasValidToken() and its
 * required id, and returns false (null for the upload) without sending when a check fails.
 * Otherwise it adds the token as "tokenid" and hands the request to HttpRequestManager or
 * RequestManager together with a nested callback. Callbacks that read a body do so only when
 * ErrorCodes.isSuccess(code) holds, print any parse exception and still call their listener, so a
 * failure reaches the listener as null or default values.
 */
package app.api;

import account.ImageFileCache;
import account.LoginManager;

import android.text.TextUtils;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;

import app.util2.CommonUtils;

import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MomentApi {
    /**
     * Sends nothing and returns null when there is no valid token or filePath is empty; otherwise
     * returns the handle from RequestManager.upload. The type 3 appears both as the "file_type"
     * param and in setFileWithType, and "physical_id" is always sent as an empty string.
     */
    public static TaskHandle uploadMomentFile(String filePath, MomentApi.UploadListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(filePath)) {
            UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_FILE_SERVER, UrlConfig.appUploadFilePath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("physical_id", "");
            request.addParam("file_type", Integer.valueOf(3));
            request.setFileWithType("file_name", filePath, 3);
            // Reads the file that setFileWithType attached on the line above, so these two lines
            // must keep their order.
            request.addParam("file_name", request.getFile().getName());
            // filePath goes to the callback so that on success the local file can be cached under
            // the URL the server returns.
            return RequestManager.upload(request, new MomentApi.UploadCallback(listener, filePath));
        } else {
            return null;
        }
    }

    /**
     * Returns false without sending when there is no valid token. An empty clientMsgId is sent as
     * "0", "content" is left out when describe is empty, and each resource id is sent as a
     * repeated "pictureid_list[]" param in list order.
     */
    public static boolean publishMoment(String clientMsgId, int repost, long sinceTime, String describe, List resourceIds, MomentApi.MomentDetailListener listener) {
        if (!LoginManager.hasValidToken()) {
            return false;
        } else {
            if (TextUtils.isEmpty(clientMsgId)) {
                clientMsgId = "0";
            }

            // only 0 and 1 are valid repost values
            if (repost != 0 && repost != 1) {
                // For example, a repost of 5 or -1 is sent as 0.
                repost = 0;
            }

            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsPostPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("client_msgid", clientMsgId);
            request.addParam("repost", Integer.valueOf(repost));
            request.addParam("since_time", Long.valueOf(sinceTime));
            if (!TextUtils.isEmpty(describe)) {
                request.addParam("content", describe);
            }

            if (!CommonUtils.isListEmpty(resourceIds)) {
                Iterator it = resourceIds.iterator();

                while (it.hasNext()) {
                    // Elements of the raw list must be Strings; any other element throws
                    // ClassCastException here, before the request is sent.
                    String resourceId = (String) it.next();
                    request.addParam("pictureid_list[]", resourceId);
                }
            }

            // describe and resourceIds travel to the callback because the reply carries only ids
            // and times, and the callback builds the local moment from both.
            return HttpRequestManager.postRequest(request, new MomentApi.MomentDetailCallback(describe, resourceIds, listener));
        }
    }

    /**
     * Returns false when there is no valid token, momentId is empty, or isReply is true with empty
     * text. "is_comment" is 1 when isReply is true and 0 otherwise. Unlike publishMoment,
     * clientMsgId is sent as given.
     */
    public static boolean publishComment(String clientMsgId, int repost, String momentId, boolean isReply, String commentId, String text, MomentApi.CommentListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(momentId)) {
            if (isReply && TextUtils.isEmpty(text)) {
                return false;
            } else {
                HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsCommentPath);
                request.addParam("tokenid", LoginManager.getToken());
                request.addParam("client_msgid", clientMsgId);
                request.addParam("repost", Integer.valueOf(repost));
                request.addParam("moment_id", momentId);
                request.addParam("is_comment", Integer.valueOf(isReply ? 1 : 0));
                // Without isReply, neither "to_user" nor "text" is sent, yet text and commentId
                // still reach the callback and end up in the built item.
                if (isReply) {
                    if (TextUtils.isEmpty(commentId)) {
                        // This happens before the callback is built, so a reply item's replyid is
                        // "0" rather than empty or null.
                        commentId = "0";
                    }

                    request.addParam("to_user", commentId);
                    request.addParam("text", text);
                }

                return HttpRequestManager.postRequest(request, new MomentApi.CommentPostCallback(isReply, commentId, text, listener));
            }
        } else {
            return false;
        }
    }

    /**
     * Sends the same request with or without "comment_id", which is added only when commentId is
     * non-empty. The listener receives only the result code.
     */
    public static boolean deleteMomentOrComment(String momentId, String commentId, MomentApi.ResultListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(momentId)) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsDeletePath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("moment_id", momentId);
            if (!TextUtils.isEmpty(commentId)) {
                request.addParam("comment_id", commentId);
            }

            return HttpRequestManager.postRequest(request, new MomentApi.ResultCallback(listener));
        } else {
            return false;
        }
    }

    /**
     * Returns false without sending when there is no valid token or momentId is empty. On success,
     * the reply's "data" object is handed to MomentItem.createFromJson.
     */
    public static boolean fetchMomentDetail(String momentId, MomentApi.MomentListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(momentId)) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsMomentPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("moment_id", momentId);
            return HttpRequestManager.postRequest(request, new MomentApi.MomentCallback(listener));
        } else {
            return false;
        }
    }

    /**
     * Returns false without sending when there is no valid token or friendId is empty. The reply
     * is parsed by PicturesCallback.
     */
    public static boolean fetchFriendPictures(String friendId, MomentApi.PicturesListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(friendId)) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsAlbumPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("friend_id", friendId);
            return HttpRequestManager.postRequest(request, new MomentApi.PicturesCallback(listener));
        } else {
            return false;
        }
    }

    /**
     * An empty commentId is sent as "0". count is sent unchecked, so zero or negative values reach
     * the server as given.
     */
    public static boolean fetchCommentList(String momentId, String commentId, int count, MomentApi.CommentsListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(momentId)) {
            if (TextUtils.isEmpty(commentId)) {
                commentId = "0";
            }

            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsNewCommentPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("moment_id", momentId);
            request.addParam("comment_id", commentId);
            request.addParam("count", Integer.valueOf(count));
            return HttpRequestManager.postRequest(request, new MomentApi.CommentsCallback(listener));
        } else {
            return false;
        }
    }

    /**
     * Negative times are clamped to 0 and empty ids become "0"; for example, sinceTime -5 with a
     * null maxId sends since_time 0 and max_id "0". count is not checked.
     */
    public static boolean fetchFriendMoments(String friendId, long sinceTime, long maxTime, String minId, String maxId, int count, MomentApi.MomentSyncListener listener) {
        if (LoginManager.hasValidToken() && !TextUtils.isEmpty(friendId)) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_MOMENTS, UrlConfig.snsUserPagePath);
            request.addParam("tokenid", LoginManager.getToken());
            if (sinceTime < 0L) {
                sinceTime = 0L;
            }

            if (maxTime < 0L) {
                maxTime = 0L;
            }

            if (TextUtils.isEmpty(minId)) {
                minId = "0";
            }

            if (TextUtils.isEmpty(maxId)) {
                maxId = "0";
            }

            request.addParam("friend_id", friendId);
            request.addParam("since_time", Long.valueOf(sinceTime));
            request.addParam("max_time", Long.valueOf(maxTime));
            request.addParam("min_id", minId);
            request.addParam("max_id", maxId);
            request.addParam("count", Integer.valueOf(count));
            return HttpRequestManager.postRequest(request, new MomentApi.MomentSyncCallback(listener));
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the just-published moment from the server's momentid, timestamp and since_time plus
     * the caller's text, resource ids and the current user id.
     */
    static class MomentDetailCallback implements HttpRequestManager.OnHttpResultListener {
        String describe;
        List resourceIds;
        MomentApi.MomentDetailListener listener;

        public MomentDetailCallback(String describe, List resourceIds, MomentApi.MomentDetailListener listener) {
            this.describe = describe;
            this.resourceIds = resourceIds;
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            MomentItem item = null;
            // -1 stays in place whenever the reply fails or lacks "since_time".
            long sinceTime = -1L;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    item = new MomentItem();
                    // The item already exists at this point, so if a later key is missing the
                    // listener gets a partly filled item, along with whatever sinceTime was read.
                    sinceTime = data.getLong("since_time");
                    item.momentid = data.getString("momentid");
                    item.timestamp = data.getLong("timestamp");
                    item.describe = this.describe;
                    // The item keeps the caller's list reference, not a copy, so later changes to
                    // that list show in the item.
                    item.resourceid = this.resourceIds;
                    item.userid = LoginManager.getUserId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onMomentDetail(code, sinceTime, item);
            }

        }
    }

    /**
     * On success, reads "url" from the top level of the reply, not from "data", and caches the
     * local file under it. If the caching throws, the URL is already set and still reaches the
     * listener.
     */
    static class UploadCallback implements RequestManager.JsonCallback {
        MomentApi.UploadListener listener;
        String localPath;

        public UploadCallback(MomentApi.UploadListener listener, String localPath) {
            this.listener = listener;
            this.localPath = localPath;
        }

        @Override
        public void onJson(int code, JSONObject json) {
            String remoteUrl = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    remoteUrl = json.getString("url");
                    ImageFileCache.loadAndCache(remoteUrl, this.localPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onUploaded(code, remoteUrl);
            }

        }
    }

    /**
     * Builds the posted comment from the request's reply flag, text and target id, plus the
     * server's commentid and timestamp.
     */
    static class CommentPostCallback implements HttpRequestManager.OnHttpResultListener {
        boolean isReply;
        CommentListener listener;
        String replyId;
        String text;

        public CommentPostCallback(boolean isReply, String replyId, String text, CommentListener listener) {
            this.isReply = isReply;
            this.replyId = replyId;
            this.text = text;
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            CommentItem item = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    // The constructor receives the negated flag: a reply builds CommentItem(false)
                    // and a non-reply builds CommentItem(true).
                    item = new CommentItem(!this.isReply);
                    item.userid = LoginManager.getUserId();
                    item.text = this.text;
                    item.replyid = this.replyId;
                    item.commentid = data.getString("commentid");
                    item.timestamp = data.getLong("timestamp");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onComment(code, item);
            }

        }
    }

    /**
     * Both "comment" and "like" arrays are required. If "like" is missing, the listener gets the
     * filled comments list and null likes. Entries for which createFromJson returns null are
     * dropped.
     */
    static class CommentsCallback implements HttpRequestManager.OnHttpResultListener {
        MomentApi.CommentsListener listener;

        public CommentsCallback(MomentApi.CommentsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            List comments = null;
            List likes = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    comments = new ArrayList();
                    JSONArray commentsArray = data.getJSONArray("comment");

                    int i;
                    CommentItem item;
                    for (i = 0; i < commentsArray.length(); ++i) {
                        item = CommentItem.createFromJson(commentsArray.getJSONObject(i));
                        if (item != null) {
                            comments.add(item);
                        }
                    }

                    likes = new ArrayList();
                    JSONArray jsonLikes = data.getJSONArray("like");

                    for (i = 0; i < jsonLikes.length(); ++i) {
                        item = CommentItem.createFromJson(jsonLikes.getJSONObject(i));
                        if (item != null) {
                            likes.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onComments(code, comments, likes);
            }

        }
    }

    /**
     * Pictures are parsed only when "user_deleted" is present and not 1. If the key is absent, a
     * successful reply yields userDeleted false and null pictures.
     */
    static class PicturesCallback implements HttpRequestManager.OnHttpResultListener {
        MomentApi.PicturesListener listener;

        public PicturesCallback(MomentApi.PicturesListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            boolean userDeleted = false;
            List pictures = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("user_deleted")) {
                        // Any value other than 1, such as 0 or 2, counts as not deleted.
                        userDeleted = data.getInt("user_deleted") == 1;
                        if (!userDeleted) {
                            JSONArray picturesArray = data.getJSONArray("picture_list");
                            pictures = new ArrayList();

                            for (int i = 0; i < picturesArray.length(); ++i) {
                                pictures.add(picturesArray.getString(i));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onPictures(code, userDeleted, pictures);
            }

        }
    }

    /**
     * The listener gets null when the reply fails or when MomentItem.createFromJson throws.
     */
    static class MomentCallback implements HttpRequestManager.OnHttpResultListener {
        MomentApi.MomentListener listener;

        public MomentCallback(MomentApi.MomentListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            MomentItem item = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    item = MomentItem.createFromJson(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (this.listener != null) {
                this.listener.onMoment(code, item);
            }

        }
    }

    /**
     * Ignores the reply body and passes on only the code.
     */
    static class ResultCallback implements HttpRequestManager.OnHttpResultListener {
        MomentApi.ResultListener listener;

        public ResultCallback(MomentApi.ResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            if (this.listener != null) {
                this.listener.onDone(code);
            }

        }
    }

    /**
     * Each field depends on the one before it: "user_deleted" must be present and not 1, then
     * "since_time" must be present, and once it is, "more" is required. A missing "more" throws,
     * leaving sinceTime set, hasMore false and both lists null. Each moment list is optional: an
     * absent key gives null, while an empty array gives an empty list.
     */
    static class MomentSyncCallback implements HttpRequestManager.OnHttpResultListener {
        MomentApi.MomentSyncListener listener;

        public MomentSyncCallback(MomentApi.MomentSyncListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int code, JSONObject json) {
            boolean userDeleted = false;
            boolean hasMore = false;
            // -1 tells the listener that no since_time was read.
            long sinceTime = -1L;
            List addMoments = null;
            List delMoments = null;

            try {
                if (ErrorCodes.isSuccess(code)) {
                    JSONObject data = json.getJSONObject("data");
                    if (data.has("user_deleted")) {
                        userDeleted = data.getInt("user_deleted") == 1;
                        if (!userDeleted) {
                            if (data.has("since_time")) {
                                sinceTime = data.getLong("since_time");
                                hasMore = data.getInt("more") == 1;
                                JSONArray jsonArray;
                                int i;
                                MomentItem item;
                                if (data.has("add_moment_list")) {
                                    jsonArray = data.getJSONArray("add_moment_list");
                                    addMoments = new ArrayList();

                                    for (i = 0; i < jsonArray.length(); ++i) {
                                        item = MomentItem.createFromJson(jsonArray.getJSONObject(i));
                                        if (item != null) {
                                            addMoments.add(item);
                                        }
                                    }
                                }

                                if (data.has("del_moment_list")) {
                                    jsonArray = data.getJSONArray("del_moment_list");
                                    delMoments = new ArrayList();

                                    for (i = 0; i < jsonArray.length(); ++i) {
                                        // Deleted moments arrive as string ids, not as parsed
                                        // items.
                                        delMoments.add(jsonArray.getString(i));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Placed in finally, so the listener is called even when an exception escapes the
                // try.
                if (this.listener != null) {
                    this.listener.onMomentSync(code, userDeleted, sinceTime, hasMore, addMoments, delMoments);
                }

            }

        }
    }

    public interface MomentSyncListener {
        /**
         * addedMoments holds MomentItems and deletedMomentIds holds Strings; either may be null
         * when its key is absent or the reply failed.
         */
        void onMomentSync(int code, boolean userDeleted, long sinceTime, boolean hasMore, List addedMoments, List deletedMomentIds);
    }

    public interface CommentsListener {
        /**
         * Both lists hold CommentItems and are null on failure.
         */
        void onComments(int code, List comments, List likes);
    }

    public interface UploadListener {
        /**
         * url is null unless the upload succeeded and the reply had a "url" key.
         */
        void onUploaded(int code, String url);
    }

    public interface PicturesListener {
        /**
         * pictures holds Strings; it is null when the user is deleted, the flag is missing or the
         * reply failed.
         */
        void onPictures(int code, boolean userDeleted, List pictures);
    }

    public interface MomentListener {
        void onMoment(int code, MomentItem moment);
    }

    public interface MomentDetailListener {
        /**
         * sinceTime is -1 and moment is null on failure.
         */
        void onMomentDetail(int code, long sinceTime, MomentItem moment);
    }

    public interface CommentListener {
        void onComment(int code, CommentItem comment);
    }

    public interface ResultListener {
        void onDone(int code);
    }
}
