/*
 * Hosts a web page that manages cloud-disk transfers and gives it a JavaScript bridge to pick,
 * upload, download, pause, resume, remove and share files. selectFile records the folder, callback
 * name and upload flag, then opens a file picker or a photo activity. onActivityResult turns the
 * returned paths into FileItem records, hands them to the page as JSON and, when the flag is set,
 * runs checkAndUpload. Downloads go through DownloadManager2, which onCreateContentView
 * initialises and onDestroyView pauses. Bridge methods look a task id up there first and otherwise
 * in DownloadTaskManager.
 */
package app.files;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.cydedex.AppResources;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.photo.PhotoActivity;
import com.cydedex.ui.fragment.BrowserFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import account.DaoTaskRunner;
import app.download.DownloadManager2;
import app.download.TransferLists;
import app.download2.DownloadTaskManager;
import app.download2.FileTransfer;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.permission.PermissionCallback;
import app.permission.PermissionRequest;
import app.util2.CommonUtils;
import app.util2.FileNameUtil;

public class CloudFileFragment extends BrowserFragment {

    /**
     * Null until onCreateContentView assigns it; bridge methods and onDestroyView use it, so they
     * depend on that method having run first.
     */
    private DownloadManager2 taskManager;
    /**
     * Starts true and is overwritten by every selectFile call; when false, picked files are only
     * reported to the page and no upload starts.
     */
    private boolean callUpload = true;
    /**
     * Target cloud folder passed to syncTasks for new uploads; each selectFile call replaces it.
     */
    private String folderId;
    /**
     * Name of the global page function that callCallback invokes with the picker result, or with
     * the string false; each selectFile call replaces it.
     */
    private String callbackName;
    /**
     * These two request codes let onActivityResult tell a file-picker result from a photo-activity
     * result.
     */
    private final int requestCodeExplorer = 153;
    private final int requestCodeAlbum = 152;

    /**
     * Tells the page that a task reached state 3, passing its id as the only string argument.
     */
    private void callPushList(String data) {
        callJs("pushList", data);
    }

    private void callCallback(String data) {
        callJs(callbackName, data);
    }
    /**
     * The returned script value is ignored, so nothing the page function returns reaches Java.
     */
    private void evaluateJs(WebView wv, String method, String data) {
        wv.evaluateJavascript(buildJsCall(method, data), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    // The argument is passed as a quoted and escaped string literal.
    private String buildJsCall(String method, String data) {
        // Example: method pushList with data a"b gives pushList("a\"b"), so JSON sent this way
        // reaches the page as a string it must parse.
        return method + "(" + JSONObject.quote(data) + ")";
    }

    private void callJs(String method, String data) {
        evaluateJs(getWebView(), method, data);
    }

    /**
     * Decides for each picked file whether to start a new upload or continue a stored task,
     * matching them by content hash. The lookup is asynchronous, and data holds the stored records
     * whose hashes match. Files without a match are collected and synced as one batch. A matched
     * record in state 3 is only reported to the server again as state 3. A matched record in any
     * other state is uploaded again from the stored record rather than the new one.
     */
    private void checkAndUpload(final List<FileItem> items) {
        List<String> hashs = new ArrayList<>();
        for (FileItem item: items) {
            hashs.add(item.getHash());
        }
        DownloadTaskManager.getInstance().queryByHashes(hashs, new DaoTaskRunner.ListCallback() {
            @Override
            public void onResult(List data) {
                List<FileItem> uploadItems = null;
                // No stored record matches, so every picked file joins the new-upload batch.
                if (CommonUtils.isListEmpty(data)) {
                    for (FileItem item : items) {
                        if(uploadItems == null){
                            uploadItems = new ArrayList<>();
                        }
                        uploadItems.add(item);
                    }
                } else {
                    // Indexes stored records by hash; if two records share a hash, the later one
                    // in data wins.
                    Map<String, FileItem> map = new HashMap<>();
                    for(FileItem item : (List<FileItem>)data){
                        map.put(item.getHash(), item);
                    }
                    for (FileItem item : items) {
                        FileItem ft = map.get(item.getHash());
                        if (ft == null) {
                            if(uploadItems == null){
                                uploadItems = new ArrayList<>();
                            }
                            uploadItems.add(item);
                            continue;
                        }
                        if(ft.getState() == 3){
                            changeTaskState(ft, 3);
                        }else {
                            uploadFile(ft);
                        }
                    }
                }
                // The whole batch uses the server of its first item. buildFileItems sets the same
                // cloud-disk host on every item, so for files picked here they all agree.
                if (!CommonUtils.isListEmpty(uploadItems)) {
                    String server = uploadItems.get(0).getServer();
                    uploadFiles(server, folderId, uploadItems);
                }
            }
        });
    }
    /**
     * Gson writes each field under its field name, so the page sees FileItem's field names as JSON
     * keys.
     */
    private String toJson(List<FileItem> items) {
        Gson gson = new Gson();
        return gson.toJson(items);
    }
    /**
     * Builds one upload record per local path, taking the name, absolute path, size and
     * modification time from File. The content hash is stored upper-cased, the server is the
     * cloud-disk host, the state is 0 and the upload flag is set. A missing file gives size 0 and
     * time 0 rather than an error.
     */
    private List<FileItem> buildFileItems(List<String> paths) {
        List<FileItem> items = new ArrayList<>();
        for (String path: paths) {
            File file = new File(path);
            FileItem entity = new FileItem();
            entity.setName(file.getName());
            entity.setPath(file.getAbsolutePath());
            entity.setSize(file.length());
            entity.setCreateTime(file.lastModified());
            String hash = FileNameUtil.fileHash(path);
            entity.setHash(hash.toUpperCase());
            entity.setServer(UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_CLOUD_DISK));
            // The extension comes from the path string, e.g. photo.jpg gives jpg and image/jpeg.
            // An unknown or absent extension falls back to application/octet-stream.
            String extension = MimeTypeMap.getFileExtensionFromUrl(path);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if(TextUtils.isEmpty(mimeType)){
                mimeType = "application/octet-stream";
            }
            entity.setMime(mimeType);
            entity.setState(0);
            entity.setIsUpload(true);
            items.add(entity);
        }
        return items;
    }

    /**
     * Transfers a task that already has a server id. When the transfer ends it reports state 3 to
     * the server on success and state 8 on failure, through changeTaskState. Progress callbacks
     * are dropped, so the page sees transfer state only through getList or pushList.
     */
    private void uploadFile(final FileItem item) {
        DownloadTaskManager.getInstance().startUpload(item.getServer(), item.getId(),
                item.getMime(), item.getPath(), item.getTrans(), item.getDuration(), new FileTransfer.TransferCallback() {
                    @Override
                    public void onResult(int error, String path, JSONObject response) {
                        if (ErrorCodes.isSuccess(error)) {
                            changeTaskState(item, 3);
                        } else {
                            changeTaskState(item, 8);
                        }
                    }

                    @Override
                    public void onProgress(String name, long current, long total) {
                    }
                });
    }

    /**
     * Registers the batch with the server under the target folder first. Only on success are the
     * returned records, each with its id, passed to uploadFile. The task callback also pushes a
     * task's id to the page whenever that task reports state 3.
     */
    private void uploadFiles(String server, String cloudId, List<FileItem> items) {
        DownloadTaskManager.getInstance().syncTasks(server, cloudId, items,
                new DownloadTaskManager.SyncCallback() {
                    @Override
                    public void onResult(int error, List items) {
                        if (ErrorCodes.isSuccess(error) && !CommonUtils.isListEmpty(items)) {
                            for (FileItem task : (List<FileItem>) items) {
                                uploadFile(task);
                            }
                        }
                    }
                }, new DownloadTaskManager.TaskCallback() {
                    @Override
                    public void onTaskResult(int error, String taskId, int state) {
                        if (ErrorCodes.isSuccess(error)) {
                            if (state == 3) {
                                callPushList(taskId);
                            }
                        }
                    }
                });
    }

    /**
     * Sends the new state to the server. Only a successful reply for state 3 pushes the id to the
     * page; failed replies and other states produce no page call.
     */
    private void changeTaskState(final FileItem  task,final int state) {
        DownloadTaskManager.getInstance().updateTaskStateOnServer(task.getServer(), task.getId(), state, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject data) {
                if (ErrorCodes.isSuccess(error)) {
                    if (state == 3) {
                        callPushList(task.getId());
                    }
                }
            }
        });
    }

    /**
     * Copies the upload tasks held by DownloadTaskManager in that map's iteration order; getList
     * returns this as its upload list.
     */
    public List getUploadList(){
        List<FileItem> taskListUpload = new ArrayList<>();
        Map<String, FileItem> uploadTasks = DownloadTaskManager.getInstance().getTasks();
        for (Map.Entry<String, FileItem> entry : uploadTasks.entrySet()) {
            taskListUpload.add(entry.getValue());
        }
        return taskListUpload;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getToolbar().setNavigationIcon(AppResources.drawable.icon_close);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picker cancelled: the page callback receives false and nothing is uploaded.
        if(requestCode == requestCodeExplorer){
            if (resultCode != Activity.RESULT_OK) {
                callCallback("false");
                return;
            }
            // The file picker returns the selected paths in the paths string-list extra.
            List<FileItem> uploads = buildFileItems(data.getStringArrayListExtra("paths"));
            callCallback(toJson(uploads));
            // The page gets the item list before uploads start, so server ids assigned later reach
            // it only through pushList.
            if (callUpload) {
                checkAndUpload(uploads);
            }
        }else if(requestCode == requestCodeAlbum){
            // A missing intent or result extra is treated as cancelled.
            if(data == null || !data.hasExtra("result")){
                callCallback("false");
            }else {
                // The photo activity returns its chosen paths as a Serializable list under the
                // result extra.
                List<FileItem> uploads = buildFileItems((List<String>)data.getSerializableExtra("result"));
                callCallback(toJson(uploads));
                if (callUpload) {
                    checkAndUpload(uploads);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
       super.onDestroyView();
       // Pauses every download when the view goes away; this pairs with the init call in
       // onCreateContentView.
       taskManager.pauseAll();
    }

    @Override
    protected void setupWebView() {
        super.setupWebView();
        // Starts loading stored upload tasks with no callback, then exposes a JsBridge to page
        // scripts under the name given here.
        DownloadTaskManager.getInstance().loadUploadedTasks(null);
        getWebView().addJavascriptInterface(new JsBridge(), "MVAPI");
    }

    @Override
    public boolean onBackPressed() {
        // Back is always passed to goBack and reported as handled, so the default back handling
        // never runs here.
        goBack();
        return true;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Gets and initialises the shared download manager before the web view is built, so the
        // bridge finds it set.
        taskManager = DownloadManager2.getInstance();
        taskManager.init();
        return super.onCreateContentView(inflater, container);
    }

    /**
     * Methods the page calls from script; Android runs them on a background thread, not the main
     * thread. Methods that take an id return the text status 200, 202 or 404.
     */
    public class JsBridge {
        private String[] methodNames = new String[]{"check"
                , "setConfig"
                , "getConfig"
                , "selectFile"
                ,"getList"
                ,"pushList"
                ,"keepon"
                ,"cancel"
                , "stop"
                , "download"
                , "remove"
                , "share"};

        @JavascriptInterface
        public String cancel(String id){
            Logger.logDebugMessage("111111111111111111111111?cancel>");
            if(taskManager.containsTask(id)){
                String url = taskManager.getDownloadUrl(id);
                if(taskManager.hasTask(url)){
                    taskManager.startTask(url);
                    return "200";
                }else {
                    return "404";
                }
            }else {
                if (DownloadTaskManager.getInstance().isRunning(id)) {
                    DownloadTaskManager.getInstance().stopTask(id);
                    return "200";
                }
                if (DownloadTaskManager.getInstance().isDownloaded(id)) {
                    return "200";
                }
                return "404";
            }

        }

        @JavascriptInterface
        public String check(String method) {
            boolean hasMethod = false;
            for (String methodName : methodNames) {
                if (methodName.equals(method)) {
                    hasMethod = true;
                    break;
                }
            }
            return "" + hasMethod;
        }

        @JavascriptInterface
        public boolean download(final String json,final String name){
            Logger.logDebugMessage("111111111111111111111111?download>"+ json+ "     "+ name);
            PermissionRequest.with(CloudFileFragment.this).requestCode(100)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(new PermissionCallback(){
                    @Override
                    public void onGranted(int requestCode) {
                        taskManager.addDownloadFromJson(name, json);
                    }

                    @Override
                    public void onDenied(int requestCode) {
                        showToast("need read and write permissions, please open them");
                    }
                }).request();

            return true;
        }

        @JavascriptInterface
        public String getConfig(){
            Logger.logDebugMessage("111111111111111111111111?getConfig>");
            return "";
        }

        @JavascriptInterface
        public String getList(){
            TransferLists taskLists = new TransferLists();
            List<FileItem> taskListAll = taskManager.getAllTasks();
            taskLists.setDownload(taskListAll);
            List<FileItem> taskListUpload = getUploadList();
            taskLists.setUpload(taskListUpload);
            Gson gson = new Gson();
            String json = gson.toJson(taskLists);
            Logger.logDebugMessage("111111111111111111111111?getList>"+json);
            return json;
        }

        @JavascriptInterface
        public String keepon(String id){
            Logger.logDebugMessage("111111111111111111111111?keepon>");
            if(taskManager.containsTask(id)){
                String url = taskManager.getDownloadUrl(id);
                if(taskManager.hasTask(url)){
                    boolean is_running = taskManager.isTaskRunning(url);
                    if(is_running){
                        taskManager.getTask(id).setState(1);
                        return "202";
                    }else {
                        Logger.logDebugMessage("2222222222223333");
                        taskManager.getTask(id).setState(0);
                        taskManager.startNextPending();
                        return "200";
                    }
                }else {
                    return "404";
                }
            }else {
                if (DownloadTaskManager.getInstance().isRunning(id)) {
                    return "202";
                }
                if (DownloadTaskManager.getInstance().isDownloaded(id)) {
                    return "200";
                }
                return "404";
            }

        }

        @JavascriptInterface
        public boolean remove(String id){
            DownloadTaskManager.getInstance().removeTask(id);
            taskManager.removeTask(id);
            return true;
        }

        @JavascriptInterface
        public void selectFile(final String type, final int number, final String suffixs, final int size, final boolean callCydeDex, final String folderId, final String callback) {
            Logger.logDebugMessage("111111111111111111111111?selectFile>  mode="+type + "   fileNum="+ number +"   fileType="+suffixs+
            "   maxFileSize="+ size+"    callUpload="+ callCydeDex+"    folderId="+ folderId+"    callback="+callback);
            callUpload = callCydeDex;
            CloudFileFragment.this.folderId = folderId;
            CloudFileFragment.this.callbackName = callback;
            if ("explorer".equals(type)) {
                String[] types = suffixs.replace("*", "").split(",");
                new LFilePicker().withSupportFragment(CloudFileFragment.this).withRequestCode(requestCodeExplorer)
                        .withIsGreater(false)
                        .withMutilyMode(true)
                        .withFileFilter(types)
                        .withMaxNum(number)
                        .withFileSize(size)
                        .start();
            }else if("album".equals(type)){
                Intent intent = new Intent(getActivity(), PhotoActivity.class);
                startActivityForResult(intent, requestCodeAlbum);
            }
        }

        @JavascriptInterface
        public boolean setConfig(String json){
            Logger.logDebugMessage("111111111111111111111111?setConfig>");
            return true;
        }

        @JavascriptInterface
        public boolean share(final String type, final String title, final String url, final String text) {
            Logger.logDebugMessage("111111111111111111111111?share>"+ type + "  name>"+title+"   url>"+ url +"   content>"+ text);
            if ("message".equals(type)) {
                CommonUtils.sendSms(getActivity(), "", text);
            } else if ("email".equals(type)) {
                CommonUtils.sendEmail(getActivity(), "", "", text);
            } else if ("copy".equals(type)) {
                ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
                showToast(getResources().getString(AppResources.string.txt_copy_shear_plate));
            }
            return true;
        }

        @JavascriptInterface
        public String stop(String id){
            Logger.logDebugMessage("111111111111111111111111?stop>");
            if(taskManager.containsTask(id)){
                String url = taskManager.getDownloadUrl(id);
                if(taskManager.hasTask(url)){
                    boolean is_running = taskManager.isTaskRunning(url);
                    if(is_running){
                        taskManager.pauseTask(url);
                        return "200";
                    }else {
                        return "202";
                    }
                }else {
                    return "404";
                }
            }else {
                if (DownloadTaskManager.getInstance().isRunning(id)) {
                    DownloadTaskManager.getInstance().pauseTask(id);
                    return "200";
                }
                if (DownloadTaskManager.getInstance().isDownloaded(id)) {
                    return "200";
                }
                return "404";

            }
        }


    }

}
