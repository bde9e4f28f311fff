/*
 * Shows a swipeable pager of alarm entries, with download and delete actions in the options menu.
 * initData reads the alarm list, the selected index and the device from the intent, keeps only
 * entries sharing the selected entry's id, and binds them to ImagePagerAdapter. Each page change
 * calls updateMenuPermissions, which sets the deletable and downloadable flags that
 * onPrepareOptionsMenu applies. Video downloads report progress through downloadCallback, which
 * posts messages to uiHandler. The handler, the callback and the dialog's cancel and retry buttons
 * share progressDialog, downloadState and downloadTask, and onDestroy cancels the task and clears
 * pending messages.
 */
package com.cydedex.ui.event.detail.image;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.viewpagerindicator.LazyBaseViewPagerAdapter;
import com.cydedex.support.widget.viewpagerindicator.LazyViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import account.AlarmRequestManager;
import account.DeviceManager;
import app.http.ErrorCodes;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.MediaDownloader;
import app.util2.PermissionHelper;
import app.util2.ToastUtils;
import download.DownloadStatus;

public class AlarmDetailImageActivity extends BaseActivity2 implements LazyViewPager.OnPageChangeListener {

    /**
     * Sets the pager background colour and whether the action bar shows; toggleBackground switches
     * between the two values.
     */
    public enum BackgroundMode {
        BLACK, WHITE;
    }

    private BackgroundMode background = BackgroundMode.BLACK;

    /**
     * Deletes alarms and saves images to the gallery.
     */
    private AlarmRequestManager imageSaver;

    /**
     * Index into alarmList of the page opened first; it is reset to 0 whenever it falls outside
     * the list.
     */
    private int selectIndex;
    private LazyViewPager viewPager;

    private ImagePagerAdapter pagerAdapter;
    /**
     * Raw list of AlarmItem taken from the intent extra. initData and deleteItem remove entries
     * from it in place, and the adapter reads its size and pages from it.
     */
    private List alarmList;

    private boolean deletable = false;
    private boolean downloadable = false;

    private DeviceItem deviceItem;

    private ProgressDialog progressDialog = null;
    /**
     * Each progress message sets this to DOWNLOADING, and a failed result sets it to FAILED. The
     * cancel button uses it to choose between cancelling the task and deleting the downloaded
     * file.
     */
    private DownloadStatus downloadState = DownloadStatus.COMPLETE;
    private TaskHandle downloadTask = null;

    /**
     * Sub-image position used by saveImage; values above 5 are treated as 0 there.
     */
    private int imageIndex = 0;

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int position) {
        // Refreshes the menu for the newly shown entry, since download visibility depends on
        // whether that entry is a video.
        updateMenuPermissions((AlarmItem) alarmList.get(position));
    }

    public BackgroundMode getBackground() {
        return background;
    }

    private class ImagePagerAdapter extends LazyBaseViewPagerAdapter {

        /**
         * Holds the fragment at the current position, updated by setPrimaryItem.
         */
        public AlarmImageFragment currentFragment;

        public ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AlarmImageFragment getItem(int position) {
            return AlarmImageFragment.newInstance((AlarmItem) alarmList.get(position));
        }

        @Override
        public int getCount() {
            return null != alarmList ? alarmList.size() : 0;
        }

        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            currentFragment = (AlarmImageFragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting POSITION_NONE for every page makes notifyDataSetChanged after a deletion
            // rebuild pages from the shortened alarmList instead of keeping fragments at stale
            // positions.
            return POSITION_NONE;
        }
    }

    /**
     * When no single device is known or the device is a group, the flags come from the alarm's
     * own device, looked up asynchronously. Otherwise they come from the known device.
     * supportInvalidateOptionsMenu makes onPrepareOptionsMenu apply them.
     */
    public void updateMenuPermissions(final AlarmItem alarmItem) {
        if (null == deviceItem || deviceItem.isGroup()) {
            DeviceManager.getInstance().getDeviceAsync(alarmItem.from_id, new DeviceManager.DeviceItemCallback() {
                @Override
                public void onDevice(DeviceItem item) {
                    // A null device leaves the previous flags and menu unchanged.
                    if (item != null) {
                        deletable = item.isOwned();
                        // Download stays hidden for video entries, whatever the device allows.
                        downloadable = !alarmItem.isVideo() && item.isFuncCapacityValid(0);
                        supportInvalidateOptionsMenu();
                    }
                }
            });
        } else {
            deletable = deviceItem.isOwned();
            downloadable = !alarmItem.isVideo() && deviceItem.isFuncCapacityValid(0);
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_alarm_detail_image);
        setTitle(R.string.title_events_alert_detail);

        initView();
        initData();
    }

    private void initView() {
        viewPager = findViewById(R.id.view_pager);
        int pageMargin = getResources().getDimensionPixelOffset(R.dimen.x4);
        viewPager.setPageMargin(pageMargin);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * The lookup by "extra_device_id" is asynchronous. updateMenuPermissions below can therefore
     * still see a null deviceItem and then resolve the device from the alarm itself.
     */
    private void initData() {
        imageSaver = AlarmRequestManager.getInstance();
        selectIndex = getIntFromExtra("extra_select_index", 0);
        alarmList = (List) getSerializeFromExtra("extra_alarm_list");
        deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
        if (deviceItem == null) {
            String deviceId = getStringFromExtra("extra_device_id");
            if (!TextUtils.isEmpty(deviceId)) {
                DeviceManager.getInstance().getDeviceAsync(deviceId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem item) {
                        if (item != null) {
                            deviceItem = item;
                        }
                    }
                });
            }
        }

        if (alarmList != null) {

            // Guards against an index past the end before the selected entry is read.
            if (selectIndex >= alarmList.size()) {
                selectIndex = 0;
            }
            AlarmItem currentItem = (AlarmItem) alarmList.get(selectIndex);

            // This list collects items whose id differs from the selected one.
            // Removing them leaves only entries with the selected id.
            List<AlarmItem> otherIdItems = new ArrayList<>();
            for (AlarmItem item : (List<AlarmItem>) alarmList) {
                if (!item.id.equals(currentItem.id)) {
                    otherIdItems.add(item);
                }
            }
            if (!CommonUtils.isListEmpty(otherIdItems)) {
                for (AlarmItem item : otherIdItems) {
                    alarmList.remove(item);
                }
            }

            pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The filtering can shrink the list below selectIndex. For example, with five entries,
            // selectIndex 3 and only that entry carrying its id, one entry remains and selectIndex
            // drops from 3 to 0.
            if (selectIndex >= alarmList.size()) {
                selectIndex = 0;
            }
            viewPager.setCurrentItem(selectIndex, false);
            updateMenuPermissions((AlarmItem) alarmList.get(selectIndex));

            // background starts as BLACK, so this first call switches to WHITE and shows the
            // action bar.
            toggleBackground();
        }
    }

    /**
     * Stored for saveImage, which picks the sub-image URL for its cache check from this index.
     */
    public void setImageIndex(int index) {
        this.imageIndex = index;
    }

    /**
     * Switching to WHITE shows the action bar and gives the pager a white background; switching to
     * BLACK hides the bar and gives it a black one. The status bar colour then follows whether the
     * action bar is showing, set through mImmersionBar from the base activity.
     */
    public void toggleBackground() {
        boolean isToWhite = background != BackgroundMode.WHITE;
        if (isToWhite) {
            getSupportActionBar().show();
            background = BackgroundMode.WHITE;
        } else {
            getSupportActionBar().hide();
            background = BackgroundMode.BLACK;
        }
        viewPager.setBackgroundColor(getResources().getColor(isToWhite ? R.color.white : R.color.black));
        if (getSupportActionBar().isShowing()) {
            mImmersionBar.statusBarColor(R.color.statusbar_color).init();
        } else {
            mImmersionBar.statusBarColor(R.color.black).init();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 4 is download and id 3 is delete; onOptionsItemSelected and onPrepareOptionsMenu
        // use these same ids. Both items start visible until onPrepareOptionsMenu applies the
        // flags.
        menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.download))
                .setIcon(R.drawable.menu_alertpic_download).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.delete))
                .setIcon(R.drawable.menu_icon_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 3) {
            showDeleteDialog();
            return true;
        } else if (itemId == 4) {
            if (PermissionHelper.hasPermissions(this, 2)) {
                saveImage();
                return true;
            } else {
                // When the permissions are missing, they are requested and the item falls through
                // to the superclass handler instead of saving.
                PermissionHelper.requestMissingPermissions(this, 2, 1);
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(4).setVisible(downloadable);
        menu.findItem(3).setVisible(deletable);
        return super.onPrepareOptionsMenu(menu);
    }

    private void showDeleteDialog() {
        // The entry is captured when the dialog opens, so a confirmed deletion targets it even if
        // the page changes meanwhile.
        final AlarmItem alarmItem = (AlarmItem) alarmList.get(viewPager.getCurrentItem());
        DialogUtils.showAlertDialogResDefault(this, alarmItem.isVideo() ? R.string.txt_events_delete_video : R.string.txt_events_delete_image,
                R.string.cancel, R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteItem(alarmItem);
                        }
                    }
                });
    }

    /**
     * The result lists deleted ids, and only the first is searched for in alarmList. A failure or
     * empty list shows a toast and leaves the list unchanged. For example, with three entries,
     * deleting index 2 moves the pager to 1 before removal. Deleting index 0 keeps the pager at 0,
     * which the former second entry then fills.
     */
    private void deleteItem(AlarmItem alarmItem) {
        imageSaver.deleteAlarm(alarmItem, new AlarmRequestManager.ItemsListener() {
            @Override
            public void onResult(int error, List list) {
                if (ErrorCodes.isSuccess(error) && !CommonUtils.isListEmpty(list)) {
                    String deleteId = (String) list.get(0);
                    int deletePosI = -1;
                    for (int i = 0; i < alarmList.size(); i++) {
                        if (deleteId.equals(((AlarmItem) alarmList.get(i)).id)) {
                            deletePosI = i;
                            break;
                        }
                    }
                    if (deletePosI >= 0) {
                        // The pager moves back one for the last entry. Otherwise it keeps its
                        // index, which the next entry fills after the removal. With a single
                        // entry left, the screen closes instead.
                        if (deletePosI == alarmList.size() - 1 || alarmList.size() <= 1) {
                            if (alarmList.size() == 1) {
                                finish();
                                return;
                            }
                            viewPager.setCurrentItem(deletePosI - 1, false);
                        } else {
                            viewPager.setCurrentItem(deletePosI, false);
                        }
                        alarmList.remove(deletePosI);
                        pagerAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtils.showShortToastRes(R.string.tip_delete_failed);
                }
            }
        });
    }

    private void saveImage() {
        final AlarmItem item = (AlarmItem) alarmList.get(viewPager.getCurrentItem());
        // Indices above 5 fall back to the first sub-image; for example, imageIndex 7 gives 0.
        final int subImageIndex = imageIndex > 5 ? 0 : imageIndex;
        if (item.isVideo()) {
            final String videoUrl = item.video_url;
            // A video is downloaded only when the alarm's device is owned or grants "vdownload";
            // otherwise a long toast reports the limit.
            if (deviceItem == null || deviceItem.isGroup()) {
                DeviceManager.getInstance().getDeviceAsync(item.from_id, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(DeviceItem target) {
                        if (target != null) {
                            if (target.isOwned() || target.hasPermission("vdownload")) {
                                downloadImage(videoUrl, false);
                            } else {
                                ToastUtils.showLongToastRes(R.string.tip_status_video_download_limited);
                            }
                        }
                    }
                });
            }
        } else {
            List<String> imageUrls = new ArrayList<>();
            // Only the selected sub-image URL is checked against the cache. If it is cached,
            // nothing is downloaded; otherwise every sub-image URL is downloaded.
            if (item.imageCount() > 1) {
                boolean succeed = true;
                String url = item.getUrl(1, subImageIndex);
                for (int i = 0; i < item.imageCount(); i++) {
                    imageUrls.add(item.getUrl(1, i));
                }
                if (imageSaver.hasCachedImage(this, url)) {
                    ToastUtils.showShortToastRes(R.string.tip_save_image_already);
                    return;
                } else {
                    // succeed stays true only if every download in the loop succeeds.
                    for (String singleUrl : imageUrls) {
                        // The download call comes before && so it still runs for each URL after an
                        // earlier failure.
                        succeed = imageSaver.downloadPhotoToGallery(singleUrl, this) && succeed;
                    }
                }

                if (succeed) {
                    ToastUtils.showShortToastRes(R.string.tip_save_image_success);
                } else {
                    ToastUtils.showShortToastRes(R.string.tip_save_image_failed);
                }
            } else {
                // A single image is saved only when it is not already cached, and one toast
                // reports the outcome.
                String url = item.getUrl(1);
                if (imageSaver.hasCachedImage(this, url)) {
                    ToastUtils.showShortToastRes(R.string.tip_save_image_already);
                } else {
                    boolean succeed = imageSaver.downloadPhotoToGallery(url, this);
                    if (succeed) {
                        ToastUtils.showShortToastRes(R.string.tip_save_image_success);
                    } else {
                        ToastUtils.showShortToastRes(R.string.tip_save_image_failed);
                    }
                }
            }
        }
    }

    /**
     * forceDownload skips the already-downloaded check, and the retry button passes true. The
     * dialog is created once and reused across retries. Each call starts a new task, stored in
     * downloadTask so it can be cancelled.
     */
    private void downloadImage(final String url, boolean forceDownload) {
        boolean alreadyExist = !forceDownload && MediaDownloader.isPhotoDownloaded(this, url);
        if (alreadyExist) {
            ToastUtils.showShortToastRes(R.string.tip_save_image_already);
        } else {
            if (progressDialog == null) {
                progressDialog = DialogUtils.showDownloadProgressDialog(this, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int viewId = v.getId();
                                if (viewId == R.id.btn_cancel) {
                                    // Cancelling while downloading stops the task; after a failure
                                    // it deletes the file kept for this URL. In both cases the
                                    // dialog is closed and cleared so the next download builds a
                                    // new one.
                                    if (downloadState == DownloadStatus.DOWNLOADING) {
                                        downloadTask.cancel();
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    } else if (downloadState == DownloadStatus.FAILED) {
                                        MediaDownloader.deletePhotoFile(url);
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }

                                } else if (viewId == R.id.btn_ok) {
                                    // Retry sets the title back to downloading and calls
                                    // downloadImage again with forceDownload true.
                                    progressDialog.setTitle(ToastUtils.getStringRes(R.string.txt_download_downloading));
                                    downloadImage(url, true);
                                }
                            }
                        });
            }

            downloadTask = MediaDownloader.downloadAlertVideoDefault(this, url, downloadCallback);
        }
    }

    /**
     * Progress is passed to uiHandler as a message instead of touching the dialog directly. The
     * result callback updates the dialog itself.
     */
    private RequestManager.ProgressCallback downloadCallback = new RequestManager.ProgressCallback() {

        @Override
        public void onProgress(long totalLength, long length) {
            Message msg = Message.obtain();
            msg.what = progressMessageWhat;
            msg.obj = DownloadStatus.DOWNLOADING;
            if (0 < totalLength) {
                // The percentage is computed in long before the int cast; for example, 512 of 2048
                // bytes gives 25. A zero or unknown total reports 0 instead of dividing by zero.
                msg.arg1 = (int) ((length * 100) / totalLength);
            } else {
                msg.arg1 = 0;
            }
            uiHandler.sendMessage(msg);
        }

        @Override
        public void onFileResult(int error, File file) {
            if (ErrorCodes.isSuccess(error) && null != file) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                ToastUtils.showCenteredToastRes(R.string.tip_save_image_success);
            } else {
                // A failure keeps the dialog open with a failed title and sets FAILED, so the
                // cancel button then deletes the file. With no dialog showing, nothing is shown
                // for the failure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    downloadState = DownloadStatus.FAILED;
                    progressDialog.setTitle(ToastUtils.getStringRes(R.string.txt_download_failed));
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Drops queued progress messages so none reach the dialog after the activity is gone.
        uiHandler.removeMessages(progressMessageWhat);
        super.onDestroy();
    }

    private final int progressMessageWhat = 1;

    /**
     * Overriding dispatchMessage handles each message here directly. A progress message records
     * its state and moves the dialog's progress bar while the dialog is showing.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == progressMessageWhat) {
                downloadState = (DownloadStatus) msg.obj;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setProgress(msg.arg1);
                }
            }
        }
    };
}
