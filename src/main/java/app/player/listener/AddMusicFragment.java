/*
 * Lets the user pick background music, either from a server-provided list or from the device's
 * media picker, and hands a local file path to OnMusicSelectedListener. onCreateView fetches the
 * remote list through MusicApi into MusicAdapter and creates one MediaPlayer for previews. Tapping
 * a row selects it, reveals its use button and streams a preview. The use button reuses a file
 * already under musicDir or downloads it, and downloadListener finishes the selection. The local
 * path launches ACTION_PICK with request code 100, and onActivityResult turns the returned URI
 * into a file path.
 */
package app.player.listener;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.cydedex.AppResources;
import com.cydedex.data.MusicItem;
import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.api.MusicApi;
import app.http.ErrorCodes;
import app.http.FileDownloader;
import app.ui.SheetDialogFragment;
import app.util2.DateUtils;
import app.util2.StorageUtils;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

public class AddMusicFragment extends SheetDialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private LinearLayout cmLayout;      // cm 音乐播放列表layout
    private LinearLayout localLayout;   // 本地音乐图标

    private ListView musicList;
    private MusicAdapter musicAdapter;

    private List musicItems = new ArrayList<>();  // 音乐列表

    private ImageView closeButton;
    private ImageView doneButton;
    private RadioGroup radioGroup;
    private Button addMusicButton;

    /**
     * Assigned only inside the runnable posted from onStart, so it stays null until that runnable
     * has run.
     */
    private BottomSheetBehavior bottomSheet; //  聊天列表模式Bottom Sheet 控制器
    private MediaPlayer mplayer;
    private String musicDir;

    /**
     * Position of the tapped row in MusicAdapter; only that row shows its use button, and -1 hides
     * them all.
     */
    private int selectedPosition = -1;

    private OnMusicSelectedListener listener;

    public interface OnMusicSelectedListener {
        void onMusicSelected(String audioFilePath);
    }

    /**
     * Receives FileDownloader progress and completion for downloads started by the use button.
     * Progress is only logged.
     */
    private FileDownloader.ProgressListener downloadListener = new FileDownloader.ProgressListener() {
        @Override
        public void onProgress(long totalSize, long loadSize) {
            Logger.logDebugMessage(" totalSize:" +  totalSize + "   loadSize:" + loadSize);
        }

        @Override
        public void onDownloadResult(int result, File filePath) {
            Logger.logDebugMessage(" result:" +  result + "   file:" + filePath.getAbsolutePath());
            // On success the downloaded path is reported and the sheet closes; with no listener
            // set the sheet stays open. On failure a centered toast names the file.
            if (ErrorCodes.isSuccess(result)) {

                if (listener != null) {
                    listener.onMusicSelected(filePath.getAbsolutePath());
                    dismiss();
                }

            } else {
                ToastUtils.showCenteredToast("Download music " + filePath.getName() + " fail\n" );
            }
        }
    };

    public void setListener(OnMusicSelectedListener l) {
        this.listener = l;
    }

    private static String dataDir;
    /**
     * The directory goes into the class-wide static dataDir, not the instance, so each call
     * replaces the value for every instance.
     */
    public static AddMusicFragment newInstance(String dir) {

        AddMusicFragment f = new AddMusicFragment();
        dataDir = dir;

        return f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the sheet open. Any other result carrying request code 100 is
        // treated as an item from the media picker.
        if(resultCode == Activity.RESULT_CANCELED){
            return;
        } else if (requestCode == 100) {
            if(data.getData() != null){
                Uri audioFileUri = data.getData();
                Logger.logDebugMessage(" audio path:" + audioFileUri.getPath());

                // The content URI is resolved to a filesystem path by reading the DATA column; the
                // Images constant names the same _data column used by the other MediaStore tables.
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContext().getContentResolver().query(audioFileUri, proj, null, null, null);
                // When the resolver returns no cursor, nothing is reported and the sheet stays
                // open.
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(proj[0]);
                    String filePath = cursor.getString(columnIndex);

                    Logger.logDebugMessage("filePath:" + filePath);
                    cursor.close();

                    if (listener != null) {
                        listener.onMusicSelected(filePath);
                    }

                    // The sheet closes even when no listener is set.
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        // The first option shows the server list layout and hides the local one.
        if (checkedId == AppResources.id.rb_cm) { // 云端音乐
            cmLayout.setVisibility(View.VISIBLE);
            localLayout.setVisibility(View.GONE);

        } else if (checkedId == AppResources.id.rb_loc) {   // 本地音乐
            // The second option opens the picker at once without changing layout visibility;
            // EXTRA_MIME_TYPES limits the choice to audio and video items.
            String[] mimeTypes = {"audio/*", "video/*"};
            Intent audioIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            audioIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(audioIntent, 100);
        }
    }

    @Override
    public void onClick(View v) {
        // Same picker launch as in onCheckedChanged; request code 100 must match the check in
        // onActivityResult.
        if (v.getId() == AppResources.id.bt_choose_music) {
            String[] mimeTypes = {"audio/*", "video/*"};
            Intent audioIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            audioIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            startActivityForResult(audioIntent, 100);

            return;
        } else if(v.getId() == AppResources.id.iv_close) {
            dismiss();
            return;
        } else if(v.getId() == AppResources.id.iv_done) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, AppResources.style.CustomBottomSheetDialogTheme);
        // Back presses and outside touches do not close the sheet; only close, done or a completed
        // selection do.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(AppResources.layout.fragment_add_music, container, false);

        cmLayout = v.findViewById(AppResources.id.ll_cm);
        localLayout = v.findViewById(AppResources.id.ll_local);

        closeButton = v.findViewById(AppResources.id.iv_close);
        closeButton.setOnClickListener(this);
        doneButton = v.findViewById(AppResources.id.iv_done);
        doneButton.setOnClickListener(this);

        // 音乐源选择
        radioGroup = v.findViewById(AppResources.id.rg_title);
        radioGroup.setOnCheckedChangeListener(this);
        // The change listener is set before check() so that this initial check runs
        // onCheckedChanged and applies the matching layout visibility.
        radioGroup.check(AppResources.id.rb_cm);    // 默认选中云端音乐

        musicList = v.findViewById(AppResources.id.lv);
        musicAdapter = new MusicAdapter();
        musicList.setAdapter(musicAdapter);

        addMusicButton = v.findViewById(AppResources.id.bt_choose_music);
        addMusicButton.setOnClickListener(this);

        // Download paths are built as musicDir + item name + ".mp3" with no separator inserted
        // between them.
        musicDir = StorageUtils.getDirPath("/appvendor/photo/");

        // The list arrives asynchronously and replaces the adapter's items wholesale; until it
        // arrives the list shows no rows.
        MusicApi.getMusicList("music", new MusicApi.ResultListener(){

            @Override
            public void onResult(int result, List musicItemList) {
                musicAdapter.setItems(musicItemList);
                musicAdapter.notifyDataSetChanged();
            }
        });

        // A single player is shared by every row's preview; it is created here and released in
        // onDestroyView.
        mplayer = new MediaPlayer();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logDebugMessage("-----onDestroyView----");

        if (mplayer != null) {
            mplayer.stop();
            mplayer.release();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // 强制dialog全屏
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the design-library bottom-sheet container to the full dialog height.
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            View parent = dialog.findViewById(AppResources.id.design_bottom_sheet);
            parent.getLayoutParams().height = height;
        }

        // 设置Bottom Sheet高度，
        // 用post执行，保证layout加载完成之后执行
        final View content = getView();
        // Posting defers the work until after layout, so getMeasuredHeight returns the real
        // content height. Using that height as the peek height makes the collapsed sheet show all
        // of the content.
        content.post(new Runnable() {
            @Override
            public void run() {
                // The parent is the bottom-sheet container inside the CoordinatorLayout, and its
                // LayoutParams carry the BottomSheetBehavior.
                View parent = (View)content.getParent();   // 找到根容器，需用这个来设置背景色；（layout布局为：根容器-->Bottom Sheet容器-->实际content）
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();

                bottomSheet = (BottomSheetBehavior) params.getBehavior();
                bottomSheet.setPeekHeight(content.getMeasuredHeight());

                parent.setBackgroundColor(Color.TRANSPARENT);  // 根容器设置为透明
            }
        });
    }

    /**
     * Both paths are canonicalized, which resolves "..", and the base gets a trailing separator so
     * a sibling such as "/a/music2" does not match "/a/music". Example: dir "/s/photo/" and name
     * "../x" give "/s/x.mp3", which lacks the prefix, so the result is false. Any IOException also
     * yields false.
     */
    private static boolean isInsideDir(File file, String dir) {
        try {
            String base = new File(dir).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback =
        new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Any drag that begins is immediately reset to the collapsed state.
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    AddMusicFragment.this.bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }

                return;
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
            }
        };

    private class MusicAdapter extends BaseAdapter {

        private List items = new ArrayList<>();

        /**
         * The list reference is replaced rather than copied, and callers must call
         * notifyDataSetChanged for the rows to refresh.
         */
        public void setItems(List vts) {
            items = vts;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        class MusicViewHolder {
            public LinearLayout container;
            public SimpleDraweeView cover;  // 封面
            public TextView nameText;       // 音乐名
            public TextView useText;        // 使用按钮
            public TextView timeText;       // 时长
            public ProgressBar progressBar;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            MusicViewHolder holder = null;
            // Row views are recycled: a new view is inflated and tagged with its holder only when
            // convertView is null; otherwise the holder is taken from the tag.
            if (convertView == null) {

                convertView = LayoutInflater.from(getContext()).inflate(AppResources.layout.item_video_edit_music, null);
                holder = new MusicViewHolder();
                holder.container = convertView.findViewById(AppResources.id.ll);
                holder.cover = convertView.findViewById(AppResources.id.iv_pic);
                holder.nameText = convertView.findViewById(AppResources.id.tv_music_name);
                holder.useText = convertView.findViewById(AppResources.id.tv_use);
                holder.timeText = convertView.findViewById(AppResources.id.tv_time);
                holder.progressBar = convertView.findViewById(AppResources.id.pb);

                convertView.setTag(holder);
            } else {
                holder = (MusicViewHolder)convertView.getTag();
            }

            holder.nameText.setText(((MusicItem) items.get(position)).name);
            // The item's time_duration value is formatted through DateUtils.formatMinutes.
            holder.timeText.setText(DateUtils.formatMinutes(((MusicItem) items.get(position)).time_duration));
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((MusicItem) items.get(position)).photo), holder.cover);
            Logger.logDebugMessage(" photo url:" + ((MusicItem) items.get(position)).photo + "  mp3:" + ((MusicItem) items.get(position)).music);

            // Listeners are reattached on every getView call, so a recycled view always acts on
            // its current position.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.logDebugMessage("------ll onclick------");
                    // Rebinding every row moves the visible use button to the tapped row.
                    selectedPosition = position;
                    notifyDataSetChanged();

                    if (mplayer != null) {
                        try {

                            // reset clears any previous source, because setDataSource cannot be
                            // called on a player that already has one. prepareAsync then streams
                            // the track, and onPrepared starts playback.
                            mplayer.reset();
                            String musicUrl = UrlUtils.buildUrlWithToken(((MusicItem) items.get(position)).music);
                            Logger.logDebugMessage("url:" + musicUrl);
                            mplayer.setDataSource(musicUrl);

                            //准备播放：异步准备
                            mplayer.prepareAsync();
                            mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    Logger.logDebugMessage("---mplayer.start---");
                                    mplayer.start();
                                }
                            });

                            mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Logger.logDebugMessage("---mplayer.stop---");
                                    // After stop, the next row tap resets the player before
                                    // reusing it.
                                    mplayer.stop();
                                }
                            });

                        } catch (IOException e) {
                            // A failed setDataSource is only logged; the row stays selected and no
                            // preview plays.
                            e.printStackTrace();
                        }
                    }
                }
            });

            holder.useText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                Logger.logDebugMessage("------ll onclick------");

                // The item's name becomes the file name, so two items with the same name share one
                // cached file.
                String musicFilePath = musicDir + ((MusicItem) items.get(position)).name + ".mp3";
                File musicFile = new File(musicFilePath);
                // A name that resolves outside musicDir is logged and ignored, and nothing is
                // downloaded.
                if (!isInsideDir(musicFile, musicDir)) {
                    Logger.logDebugMessage("invalid music file path:" + musicFilePath);
                    return;
                }

                // Download audio
                if (! musicFile.exists()) {
                    // A missing file is downloaded and downloadListener completes the selection.
                    // An existing file is reported right away and the sheet closes.
                    ToastUtils.showCenteredToast(AddMusicFragment.this.getText(AppResources.string.ve_download_music));

                    FileDownloader.download(UrlUtils.buildUrlWithToken(((MusicItem) items.get(position)).music), musicFilePath, downloadListener);

                } else {  // Audio already download, use it!
                    if (listener != null) {
                        listener.onMusicSelected(musicFile.getAbsolutePath());
                        dismiss();
                    }
                }

                }
            });

            // 根据选中状态，显示/隐藏使用按钮
            if (selectedPosition == position) {
                // Only the selected row shows its use button; every other row hides it with GONE.
                holder.useText.setVisibility(View.VISIBLE);
            } else {
                holder.useText.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
