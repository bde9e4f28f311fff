/*
 * Builds requests for the AI host that create, query, rename, update and delete faces and the
 * people they belong to. File uploads go through RequestManager.upload and return a TaskHandle, or
 * null without a token. Plain requests go through HttpRequestManager.postRequest and return its
 * boolean, or false without a token. Several operations share one path and are told apart only by
 * flag. For example, the modify path uses 1 to rename, 2 for a people photo, 4 for a face photo
 * and 8 for a face image. Listeners are null-checked, so a caller may pass null and still send the
 * request.
 */
package app.api;

import android.text.TextUtils;

import account.LoginManager;

import app.http.ErrorCodes;
import app.http.HttpRequest;
import app.http.HttpRequestManager;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.http.UploadRequest;
import app.http.UrlConfig;

import com.google.gson.Gson;
import com.cydedex.data.DataResponse;

import org.json.JSONObject;

public abstract class FaceApi extends MomentCallbacks
{
    /**
     * Receives the outcome of queryFaces. The response is parsed only on success.
     */
    public interface FaceResultListener
    {
        void onResult(int code, DataResponse response);
    }

    /**
     * Receives the outcome of queryPeopleFaces. It has the same shape as FaceResultListener but is
     * a separate type.
     */
    public interface FaceItemListener
    {
        void onResult(int code, DataResponse response);
    }

    /**
     * Uploads a new photo for a person on the modify path with flag 2. The raw JSON reply is
     * passed on to the listener rather than reduced to a code.
     */
    public static TaskHandle uploadPeoplePhoto(String faceId, String filePath, final HttpRequestManager.OnHttpResultListener listener) {
        if (!LoginManager.hasValidToken()) return null;
        UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceModifyPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("people_id", faceId);
        request.addParam("flag", 2);
        request.setFileWithType("new_photo", filePath, 3);
        // The file name is read from the file just set, so setFileWithType must come first.
        request.addParam("new_photo", request.getFile().getName());
        return RequestManager.upload(request, new RequestManager.JsonCallback() {
            @Override
            public void onJson(int result, JSONObject response) {
                if (listener != null) listener.onHttpResult(result, response);
            }
        });
    }

    /**
     * Same upload as uploadPeoplePhoto but keyed by face_id with flag 4, and the listener gets
     * only the result code.
     */
    public static TaskHandle uploadFacePhoto(String faceId, String filePath, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return null;
        UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceModifyPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("face_id", faceId);
        request.addParam("flag", 4);
        request.setFileWithType("new_img", filePath, 3);
        request.addParam("new_img", request.getFile().getName());
        return RequestManager.upload(request, new RequestManager.JsonCallback() {
            @Override
            public void onJson(int result, JSONObject response) {
                if (listener != null) listener.onResult(result);
            }
        });
    }

    public static boolean queryFaces(int flag, final FaceResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceRecognitionPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("flag", flag);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // Parses the reply with Gson only when ErrorCodes.isSuccess(code) holds. On
                // failure the listener gets the code with null data, so listeners must handle a
                // null response.
                DataResponse data = ErrorCodes.isSuccess(code) ? new Gson().fromJson(response.toString(), DataResponse.class) : null;
                if (listener != null) listener.onResult(code, data);
            }
        });
    }

    /**
     * people_id and face_id are each optional. img_url and face_name are always added, even if
     * null.
     */
    public static boolean addFace(String peopleId, String faceId, String imgUrl, String name, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceRegPath);
        request.addParam("tokenid", LoginManager.getToken());
        if (!TextUtils.isEmpty(peopleId)) request.addParam("people_id", peopleId);
        if (!TextUtils.isEmpty(faceId)) request.addParam("face_id", faceId);
        request.addParam("img_url", imgUrl);
        request.addParam("face_name", name);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (listener != null) listener.onResult(code);
            }
        });
    }

    public static TaskHandle createFaceWithImage(int flag, String name, String filePath, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return null;
        // Only flag 0 builds and uploads a request. Any other flag returns null and sends nothing.
        if (flag == 0) {
            UploadRequest request;
            request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceRegPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("flag", flag);
            request.addParam("face_name", name);
            request.setFileWithType("img_name", filePath, 3);
            request.addParam("img_name", request.getFile().getName());
            return RequestManager.upload(request, new RequestManager.JsonCallback() {
                @Override
                public void onJson(int result, JSONObject response) {
                    if (listener != null) listener.onResult(result);
                }
            });
        }
        return null;
    }

    /**
     * Same as uploadFacePhoto except for flag 8, which picks a different operation on the modify
     * path.
     */
    public static TaskHandle updateFaceImage(String faceId, String filePath, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return null;
        UploadRequest request = new UploadRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceModifyPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("face_id", faceId);
        request.addParam("flag", 8);
        request.setFileWithType("new_img", filePath, 3);
        request.addParam("new_img", request.getFile().getName());
        return RequestManager.upload(request, new RequestManager.JsonCallback() {
            @Override
            public void onJson(int result, JSONObject response) {
                if (listener != null) listener.onResult(result);
            }
        });
    }

    public static boolean updateFace(int flag, String faceId, String imgUrl, String name, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        // Only flag 1 posts anything. With any other flag nothing is sent and the listener is
        // never called.
        if (flag == 1) {
            HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceRegPath);
            request.addParam("tokenid", LoginManager.getToken());
            request.addParam("flag", flag);
            request.addParam("face_id", faceId);
            request.addParam("img_url", imgUrl);
            request.addParam("face_name", name);
            HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int code, JSONObject response) {
                    if (listener != null) listener.onResult(code);
                }
            });
        }
        return false;
    }

    /**
     * faceDeletePath also selects its operation by flag: 0 here, 1 in deleteFace, and the caller's
     * value in deleteByPeopleId.
     */
    public static boolean deleteFacesByUrl(String faceUrls, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceDeletePath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("flag", 0);
        request.addParam("face_url", faceUrls);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (listener != null) listener.onResult(code);
            }
        });
    }

    /**
     * faceId is sent under the key partition, not face_id. Each id is added only when non-empty.
     */
    public static boolean queryPeopleFaces(String peopleId, String faceId, int flag, final FaceItemListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceInfoPath);
        request.addParam("tokenid", LoginManager.getToken());
        if (!TextUtils.isEmpty(peopleId)) request.addParam("people_id", peopleId);
        if (!TextUtils.isEmpty(faceId)) request.addParam("partition", faceId);
        request.addParam("flag", flag);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                DataResponse data = ErrorCodes.isSuccess(code) ? new Gson().fromJson(response.toString(), DataResponse.class) : null;
                if (listener != null) listener.onResult(code, data);
            }
        });
    }

    /**
     * The caller's flag is passed through unchecked, so the caller decides which delete operation
     * runs for this people_id.
     */
    public static boolean deleteByPeopleId(int flag, String peopleId, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceDeletePath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("flag", flag);
        request.addParam("people_id", peopleId);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (listener != null) listener.onResult(code);
            }
        });
    }

    /**
     * Renames by people_id with flag 1 on the modify path, sending the new name as new_facename.
     */
    public static boolean renameFace(String peopleId, String name, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceModifyPath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("people_id", peopleId);
        request.addParam("flag", 1);
        request.addParam("new_facename", name);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (listener != null) listener.onResult(code);
            }
        });
    }

    /**
     * Deletes a single face by face_id with flag 1, unlike the flag 0 used in deleteFacesByUrl.
     */
    public static boolean deleteFace(String faceId, final ResultListener listener) {
        if (!LoginManager.hasValidToken()) return false;
        HttpRequest request = new HttpRequest(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceDeletePath);
        request.addParam("tokenid", LoginManager.getToken());
        request.addParam("flag", 1);
        request.addParam("face_id", faceId);
        return HttpRequestManager.postRequest(request, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                if (listener != null) listener.onResult(code);
            }
        });
    }
}
