/*
 * Shows upload tasks kept in two static collections shared by every adapter instance: taskKeys
 * gives the row order, and tasks maps each key to a TaskState holding its progress. A key joins
 * the file's absolute path and the upload type with '##'. addTasks and updateProgress change this
 * state without notifying any adapter, and onTaskChanged refreshes the matching row afterwards. A
 * negative progress shows as failed, 0 as waiting and 100 as uploaded. removeFinished and
 * removeFailed prune those rows, and uploadingCount feeds the counter text.
 */
package app.netdisk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cydedex.AppResources;

import app.media.MediaUtils;
import app.navigation.EventMessage;
import cydedex.storage.NamedFile;
import app.upload.UploadManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UploadAdapter extends RecyclerView.Adapter {

    private Context context;

    int failedColor;
    int normalColor;

    public UploadAdapter(Context context) {
        this.context = context;
        // Colors are resolved once here, and removeFinished runs before the first bind so rows
        // already at 100 are not shown.
        failedColor = context.getResources().getColor(AppResources.color.red);
        normalColor = context.getResources().getColor(AppResources.color.black);
        removeFinished();
    }

    public static ArrayList taskKeys = new ArrayList();// 任务的key。格式为 文件地址分隔符上传纤维类型的值 eg:key = /storage/emulated/0/DCIM/transcode.mp4##album
    public static String keySeparator = "##";//分隔符
    public static HashMap tasks = new HashMap();//上传任务的进度。key为文件地址+##+上传纤维类型。value为上传进度的对象

    /**
     * 添加需要上传的文件列表
     * @param list 要上传的文件列表
     * @param type 文件要上传的纤维类型
     */
    public static void addTasks(ArrayList list, String type) {

        for (Object obj : list) {
            NamedFile file = (NamedFile) obj;
            String path = file.file.getAbsolutePath();//获取文件的绝对路径
            String key = path + keySeparator + type;// eg:/storage/emulated/0/DCIM/transcode.mp4##album
            // A repeated path and type pair is skipped, so re-adding a file keeps its current
            // progress; the same path with another type is a separate task.
            if (!taskKeys.contains(key)) {
                taskKeys.add(key);
                tasks.put(path + keySeparator + type, new TaskState());
            }
        }
    }

    /**
     * 更新文件上传的进度
     */
    public static void updateProgress(EventMessage event) {
        String path = (String) event.obj;// 要上传的文件的名字(路径)
        String type = (String) event.extra;// 文件上传的纤维类型
        String key = path + keySeparator + type;
        // Events for keys missing from tasks, such as cancelled ones, are ignored.
        if (tasks.get(key) != null) {

            int progress = event.arg1;// 进度的百分比
            ((TaskState) tasks.get(key)).progress = progress;
            // uploadingCount rises on every event whose progress is exactly 100.
            if (progress == 100) {
                ++uploadingCount;
            }
        }
    }

    /**
     * Per-task state, changed in place through the map so that a row reads the latest value when
     * it is bound.
     */
    static class TaskState {
        int index = 0;
        int progress = 0;
    }

    /**
     * Starts at 1, rises on each 100 event, and falls, never below 0, for each finished row
     * removed; getProgressText caps it at the task count.
     */
    static int uploadingCount = 1;

    /**
     * 移除上传失败的任务
     */
    public void removeFailed() {
        // Every key here must have a TaskState, which addTasks keeps true by inserting both
        // together. The i-- after a removal rechecks the slot the next key shifted into; e.g.
        // removing key 2 of 4 moves key 3 to index 2, which is checked next.
        for (int i = 0; i < taskKeys.size(); ++i) {
            String k = (String) taskKeys.get(i);
            if (((TaskState) tasks.get(k)).progress == -1) {
                taskKeys.remove(i);
                tasks.remove(k);
                i--;
            }
        }
    }

    /**
     * 点击删除的时候进行取消上传
     * @param position 要取消上传的文件在适配器中的位置
     */
    public void cancelTask(int position){
        try {
            // A position out of range throws inside the try and is only logged.
            String key = (String) taskKeys.get(position);// 获取指定位置文件的key
            taskKeys.remove(position);
            tasks.remove(key);
            notifyDataSetChanged();
            // Path and type are recovered from the key, e.g. '/a.mp4##album' gives '/a.mp4' and
            // 'album', after the row is already gone from the list.
            String path = key.split(keySeparator)[0];// 文件路径
            String type = key.split(keySeparator)[1];// eg:album
            UploadManager.getInstance().addCancel(path,type);
        }catch (Exception e){
            Log.e("aaa","添加取消任务异常  "+e);
        }
    }

    @Override
    public int getItemCount() {
        return taskKeys.size();
    }

    /**
     * 移除上传完成的任务
     */
    public void removeFinished() {
        // Uses the same shift-back step as removeFailed and lowers uploadingCount once per removed
        // row, never below 0.
        for (int i = 0; i < taskKeys.size(); ++i) {
            String k = (String) taskKeys.get(i);
            if (((TaskState) tasks.get(k)).progress >= 100) {
                taskKeys.remove(i);//移除当前位置的文件
                tasks.remove(k);// 移除当前位置的文件key
                i--;
                if (uploadingCount > 0) {
                    uploadingCount--;
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ProgressViewHolder itemViewHolder = (ProgressViewHolder) holder;
        // The key at this position gives the file path, used for the thumbnail and the file name,
        // and the TaskState read below.
        final String key = (String) taskKeys.get(position);
        String path = key.split(keySeparator)[0];// 上传文件的路径

        Uri uri = Uri.parse("file://" + path);// 将其转换为Imageview能加载的类型Url
        Glide.with(context)
                .load(uri)// 为Uri
                .override(36*3, 64*3)// 调整图片大小
                .into(itemViewHolder.cover);// 加载图片的imageview

        itemViewHolder.fileName.setText(MediaUtils.lastSegment(path));// 文件的名字
        int progress = ((TaskState) tasks.get(key)).progress;
        // Negative shows Failed in red, 0 shows Wait Upload, 100 shows Uploaded, and any other
        // value shows the progress bar and the cancel button.
        if (progress < 0){// 任务失败
            itemViewHolder.deleteButton.setVisibility(View.GONE);
            itemViewHolder.progressBar.setVisibility(View.GONE);
            itemViewHolder.infoText.setVisibility(View.VISIBLE);
            itemViewHolder.infoText.setTextColor(failedColor);
            itemViewHolder.infoText.setText("Failed");
        } else if (progress == 0) {// 刚加入任务列表还没上传
            itemViewHolder.deleteButton.setVisibility(View.GONE);
            itemViewHolder.progressBar.setVisibility(View.GONE);
            itemViewHolder.infoText.setVisibility(View.VISIBLE);
            itemViewHolder.infoText.setTextColor(normalColor);
            itemViewHolder.infoText.setText("Wait Upload");
        } else if (progress == 100) {// 上传完成
            itemViewHolder.deleteButton.setVisibility(View.GONE);
            itemViewHolder.progressBar.setVisibility(View.GONE);
            itemViewHolder.infoText.setVisibility(View.VISIBLE);
            itemViewHolder.infoText.setTextColor(normalColor);
            itemViewHolder.infoText.setText("Uploaded");
        } else {// 上传中
            itemViewHolder.deleteButton.setVisibility(View.VISIBLE);
            itemViewHolder.progressBar.setVisibility(View.VISIBLE);
            ((ProgressViewHolder) holder).progressBar.setProgress(((TaskState) tasks.get(key)).progress);// 设置进度
            itemViewHolder.infoText.setVisibility(View.GONE);// 隐藏文本信息提示用户信息
        }

        // 点击取消上传任务
        itemViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelTask(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the progress layout regardless of viewType.
        return new ProgressViewHolder(LayoutInflater.from(context)
                .inflate(AppResources.layout.layout_rv_netdisk_progress, null));
    }

    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rootLayout;
        public ImageView cover;
        public ImageView deleteButton;
        public TextView fileName;
        public ProgressBar progressBar;
        public TextView infoText;

        public ProgressViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(AppResources.id.mRl_root);
            cover = itemView.findViewById(AppResources.id.mIv_cover);
            deleteButton = itemView.findViewById(AppResources.id.mIv_opera);
            fileName = itemView.findViewById(AppResources.id.tv_filename);
            progressBar = itemView.findViewById(AppResources.id.progressBar);
            infoText = itemView.findViewById(AppResources.id.mTvInfo);
        }
    }

    /**
     * 刷新对应任务的条目
     */
    public void onTaskChanged(EventMessage event){
        // Builds the key the same way as addTasks and refreshes only that row; unknown keys are
        // ignored.
        String path = (String) event.obj;
        String type = (String) event.extra;
        int index = taskKeys.indexOf(path + keySeparator + type);
        if(index>=0){
            notifyItemChanged(index);
        }
    }

    /**
     * 返回上传列表的进度文本
     * @return 返回上传列表的进度
     */
    public String getProgressText() {
        // Caps the shown count at the task total: a count of 5 with 3 tasks gives Uploading(3/3),
        // and 2 with 3 gives Uploading(2/3).
        if (uploadingCount > taskKeys.size()) {
            return "Uploading(" + taskKeys.size() + "/" + taskKeys.size() + ")";
        } else {
            return "Uploading(" + uploadingCount + "/" + taskKeys.size() + ")";
        }
    }


}
