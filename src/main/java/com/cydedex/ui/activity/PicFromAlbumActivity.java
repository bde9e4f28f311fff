/*
 * Lets the user pick one JPEG or PNG image from device storage, browsing by the directory it sits
 * in. On start a background thread queries the MediaStore for image rows and keeps one PhotoFloder
 * per distinct parent directory, with the image count taken from a directory listing. It hands the
 * folder list and the first folder to the main thread through mHandler. showFloder lists that
 * directory into a PhotoAdapter shown in the grid, and the bottom button opens a FloderListWindow
 * over the stored folders to switch directory. The done button returns the adapter's selected
 * names under the "result" extra with RESULT_OK.
 */
package com.cydedex.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.photo.FloderListWindow;
import com.cydedex.support.widget.photo.PhotoAdapter;
import com.cydedex.support.widget.photo.PhotoFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 *从相册获取照片activity
 */
public class PicFromAlbumActivity extends BaseSwipeBackActivity {
    /** 默认选择结果 */
    public static final String DEF_SELECT_INFO = "0/1";
    /** 最大选择图片 */
    public static final int MAX_SELECT_PHOTO = 1;

    /**
     * What code of the message that carries the first found folder from the scan thread to
     * mHandler. That folder is null when no row had a parent directory.
     */
    private static final int MSG_INIT_CALLBACK = 0x110;

    /**
     * The scan thread builds a list with one entry per distinct directory and hands it to the
     * main thread, which stores it here. The folder popup reads it on the main thread.
     */
    private List<PhotoFloder> mImageFloders = new ArrayList<>();
    private View mBottomView;
    private GridView mGirdView;
    private PhotoAdapter mAdapter;
    /**
     * Folder now shown in the grid. showFloder compares against it by reference to skip reloading,
     * and it is passed to each new FloderListWindow.
     */
    private PhotoFloder mCurrFloder = null;

    private TextView mBtnSelFolder;
    private TextView mBtnSelDone;

    private FloderListWindow mFloderListWindow;

    /**
     * Created while the activity is constructed on the main thread, so both posted runnables and
     * messages run there. The scan thread posts the list assignment before sending
     * MSG_INIT_CALLBACK, and the queue runs them in that order, so mImageFloders is set before the
     * first folder is shown.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            if (msg.what == MSG_INIT_CALLBACK) {
                showFloder((PhotoFloder) msg.obj);
            }

        }
    };

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_from_album);
        setTitle(R.string.people_from_album_title);
        initView();
        initData();
    }

    private void initView() {
        mBottomView = findViewById(R.id.layout_bottom);
        mGirdView = (GridView) findViewById(R.id.gv_photo_view);
        mBtnSelFolder = (TextView) findViewById(R.id.btn_floder_name);
        mBtnSelDone = (TextView) findViewById(R.id.btn_select_done);

        mBtnSelFolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A new popup is built on each click, so it always gets the current mImageFloders
                // and mCurrFloder.
                initListDirPopupWindw();
                // 设置动画
                mFloderListWindow.setAnimationStyle(R.style.anim_popup_bottom);
                mFloderListWindow.showAsDropDown(mBottomView, 0,  0);
                // Dims the activity window to 30% opacity while the popup is open. The dismiss
                // listener set in initListDirPopupWindw restores it to 1.0.
                WindowManager.LayoutParams lp = getWindow()
                        .getAttributes();
                lp.alpha = .3f;
                getWindow().setAttributes(lp);
            }
        });

        mBtnSelDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the selection of the adapter for the folder now shown. That adapter is
                // limited to MAX_SELECT_PHOTO selections, and the caller reads the list from the
                // "result" extra.
                List<String> selList = mAdapter.getSelList();
                Intent intent = new Intent();
                intent.putExtra("result", (Serializable) selList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void initData() {
        // Without mounted external storage no scan runs, so the grid stays empty and mImageFloders
        // stays an empty list.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }
        // show the images, using a thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                ContentResolver contentResolver = getContentResolver();

                // Keeps only rows whose MIME type is image/jpeg or image/png, sorted by
                // DATE_MODIFIED with no direction given, which is ascending. The first folder
                // found is therefore the one holding the row with the smallest DATE_MODIFIED.
                Cursor cursor = contentResolver.query(mImageUri, null,
                        MediaStore.Images.Media.MIME_TYPE + "=? or "
                                + MediaStore.Images.Media.MIME_TYPE + "=?",
                        new String[] { "image/jpeg", "image/png" },
                        MediaStore.Images.Media.DATE_MODIFIED);

                PhotoFloder firstFloder = null;
                Set<String> mDirs = new HashSet<>();
                final List<PhotoFloder> floders = new ArrayList<>();

                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));
                    File parentFile = new File(path).getParentFile();
                    if (null == parentFile)
                        continue;
                    String dirPath = parentFile.getAbsolutePath();
                    // Only the first row from each directory creates a folder, and that row's path
                    // becomes the folder's first image. Later rows from the same directory are
                    // skipped.
                    if (mDirs.contains(dirPath)) {
                        continue;
                    } else {
                        mDirs.add(dirPath);
                    }

                    PhotoFloder imageFloder = new PhotoFloder();
                    imageFloder.setDir(dirPath);
                    imageFloder.setFirstImage(path);

                    int picSize = 0;
                    if (parentFile != null) {
                        // The count comes from listing the directory with ImagefileFilter, not
                        // from cursor rows. A folder with 3 JPEGs returned by the query and 2 more
                        // .png files on disk therefore counts 5. The count stays 0 unless the
                        // listing has entries.
                        String[] lstFile = parentFile
                                .list(new ImagefileFilter());
                        if (!Utils.isEmpty(lstFile))
                            picSize = lstFile.length;
                    }

                    imageFloder.setCount(picSize);
                    floders.add(imageFloder);

                    if (null == firstFloder) {
                        firstFloder = imageFloder;
                    }
                }
                cursor.close();

                // The folder list is assigned on the main thread, which is where the popup reads
                // mImageFloders.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageFloders = floders;
                    }
                });

                // Notifies the UI thread to display that data
                Message msg = mHandler.obtainMessage(MSG_INIT_CALLBACK);
                // On the first call mCurrFloder is also null, so a null folder here makes
                // showFloder return without touching the views.
                msg.obj = firstFloder;
                mHandler.sendMessage(msg);

            }
        }).start();

    }

    private void initListDirPopupWindw() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        // The popup spans the full width and 70% of the display height, for example 1344 px on a
        // 1920 px tall screen.
        mFloderListWindow = new FloderListWindow(ViewGroup.LayoutParams.MATCH_PARENT, (int) (outMetrics.heightPixels * 0.7),
                mImageFloders, LayoutInflater.from(getApplicationContext())
                .inflate(R.layout.list_browse_floder, null),mCurrFloder);

        mFloderListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow()
                        .getAttributes();
                lp.alpha = 1.0f;
                getWindow().setAttributes(lp);
            }
        });

        mFloderListWindow.setOnSelectListener(new FloderListWindow.OnSelectedListener()
        {
            @Override
            public void onSelect(PhotoFloder oldFloder, PhotoFloder newFloder)
            {
                // Compares by reference, so picking the folder already shown only closes the
                // popup.
                if(oldFloder!=newFloder)
                    showFloder(newFloder);
                mFloderListWindow.dismiss();
            }
        });
    }

    /** 显示指定的文件夹内容 */
    private void showFloder(PhotoFloder floder)
    {
        // The same reference, including null on both sides, means there is nothing to reload.
        if(mCurrFloder == floder)
            return;
        mCurrFloder = floder;
        if (null != mCurrFloder) {
            List<String> images = null;
            File file = new File(mCurrFloder.getDir());
            // Lists bare file names, which pass to the adapter together with the directory.
            // File.list returns null when the directory cannot be read, and images then stays
            // null.
            String[] fileLst = file.list(new ImagefileFilter());
            if (fileLst != null)
                images = Arrays.asList(fileLst);
            // A new adapter is built for each folder and replaces the one the done button reads.
            // The returned selection therefore always comes from the folder now shown.
            mAdapter = new PhotoAdapter(getApplicationContext(), images,
                    R.layout.item_select_photo, mCurrFloder.getDir());
            mAdapter.setMaxSel(MAX_SELECT_PHOTO);
            mAdapter.setOnSelectListener(new OnSelectObserver());
            mGirdView.setAdapter(mAdapter);
            mBtnSelFolder.setText(mCurrFloder.getFloderName());
        } else {
            mGirdView.setAdapter(null);
            mBtnSelFolder.setText("");
        }
    }

    /**
     * Matching is by case-insensitive suffix only. For example, "IMG.JPG" is accepted.
     */
    class ImagefileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {

            // Locale.US makes the lowercasing independent of the device's default locale.
            String name = filename.toLowerCase(Locale.US);
            return name.endsWith(".jpg") || name.endsWith(".png")
                    || name.endsWith(".jpeg");
        }
    }

    class OnSelectObserver implements PhotoAdapter.OnSelectListener
    {
        @Override
        public void onSelChanged(boolean add, String item)
        {
            // Enables the done button on the first selection and disables it when the count drops
            // to zero. It only changes the button when its state has to change.
            int selCounts = mAdapter.getSelList().size();
            if (selCounts > 0 && !mBtnSelDone.isEnabled()) {
                mBtnSelDone.setEnabled(true);
            } else if ( selCounts <= 0 && mBtnSelDone.isEnabled()) {
                mBtnSelDone.setEnabled(false);
            }
        }

        @Override
        public void onSelError(int code, String item)
        {
            // 0: more than the maximum number selected
            if (code == 0) {
                // Code 0 is the only code handled, so any other error code is ignored.
                DlgHelper.show(PicFromAlbumActivity.this,
                        R.string.dlg_more_than_max_select_image,
                        R.string.ok, null);
            }

        }
    }
}
