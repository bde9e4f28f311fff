/*
 * Sends the cloud-disk HTTP calls through one shared OkHttpClient, so all requests share its
 * connection pool and dispatcher. Each method turns an HttpRequest into a URL, attaches a Bearer
 * token read from LoginManager at that moment, and either blocks (executeSync) or enqueues the
 * call and forwards OkHttp's callback unchanged on OkHttp's background thread. Of the methods that
 * build URLs, only requestAsync leaves out the form body as a query string.
 */
package app.download3;

import account.LoginManager;
import android.util.Log;
import app.http.HttpRequest;
import java.io.File;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpTransport {


    static HttpTransport instance = new HttpTransport();

    public static HttpTransport getInstance() {
        return instance;
    }

    /**
     * Public and mutable; replacing it changes the client for every later call.
     */
    public OkHttpClient httpClient = new OkHttpClient();

    /**
     * Asks for the resource from byte offset range to its end with an open-ended Range header, so
     * range 0 asks for everything. The response is passed through without checking its status or
     * whether the server honoured the range.
     */
    public void downloadRange(HttpRequest request,long range, final okhttp3.Callback callback){
        Log.e("aaa", "下载范围   " + range);
        String url = request.buildUrl() + "?" + request.buildFormBody();
        Request streamRequest = new Request.Builder().url(url)

                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .addHeader("Range", "bytes="+range+"-")
                .build();

        httpClient.newCall(streamRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("aaa", "下载test 异常3  " + e.toString());
                callback.onFailure(call, e);
            }
        });

    }


    /**
     * Blocks the calling thread until the POST completes and returns the open Response, which the
     * caller must close; transport failures surface as IOException.
     */
    public Response executeSync(HttpRequest request, RequestBody body) throws IOException {
        String url = request.buildUrl() + "?" + request.buildFormBody();

        Request streamRequest = new Request.Builder().url(url)
                .post(body)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();

        return httpClient.newCall(streamRequest).execute();

    }
    /**
     * Uploads file as one multipart form part named "chunkFile" with type
     * application/octet-stream, while the request's own parameters travel in the query string.
     */
    public void uploadFile(HttpRequest request, File file, final okhttp3.Callback callback) {
        RequestBody requestBody =
                new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("chunkFile", file.getName(),
                                RequestBody.create(MediaType.parse("application/octet-stream"), file))
                        .build();

        String url = request.buildUrl() + "?" + request.buildFormBody();

        Request streamRequest = new Request.Builder().url(url)
                .post(requestBody)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();


        httpClient.newCall(streamRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {

                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });
    }

    /**
     * GET with the request's form body appended as the query string.
     */
    public void getAsync(HttpRequest request, final okhttp3.Callback callback) {
        String url = request.buildUrl() + "?" + request.buildFormBody();

        Request exampleRequest = new Request.Builder().url(url)
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();

        // 异步调用
        httpClient.newCall(exampleRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });
    }



    /**
     * Unlike getAsync, no form body is appended to the URL.
     */
    public void requestAsync(HttpRequest request, final okhttp3.Callback callback) {

        Request exampleRequest = new Request.Builder().url(request.buildUrl())
                .addHeader("Authorization", "Bearer " + LoginManager.getToken())
                .build();

        // 异步调用
        httpClient.newCall(exampleRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }
        });
    }
}
