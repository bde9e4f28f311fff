/*
 * Feeds an Android list or grid with alarm entries and wires each row's download, playback and
 * delete actions. Items come in through the constructors or the add and reset methods, which drop
 * types 11, 24 and 25; the filtered variants also keep only certain view and cloud-playback modes.
 * getView inflates or recycles a row, finds the target row to highlight, sets which icons show,
 * then calls bindViewData. bindViewData starts an asynchronous device lookup whose results fill
 * deviceMap for later download and playback clicks. Deletes go through DeleteClickListener and
 * ConfirmDeleteListener back into deleteItem, and release frees cached bitmaps when the adapter is
 * done.
 */
package com.cydedex.ui.event.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.cruise.SnapshotTipDialog;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import account.AlarmRequestManager;
import account.DeviceManager;

import app.http.ErrorCodes;
import app.http.RequestManager;
import app.http.TaskHandle;
import app.media.MediaUtils;
import app.playback.PlayClipFragment;
import app.typetoken.TypeToken;
import app.upload.VideoUploader;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DateUtils;
import app.util2.FileNameUtil;
import app.util2.MediaDownloader;
import app.util2.StorageUtils;
import app.util2.UrlUtils;
import cydedex.storage.StorageConfig;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AlarmListAdapter extends BaseAdapter
{
    /**
     * Package-private so DeleteClickListener can use it as the dialog's context; it is also used
     * for inflating, toasts, dialogs and broadcasts.
     */
    Context context;

    /**
     * Handle of the most recent clip download; each new download overwrites it.
     */
    private TaskHandle downloadTask;
    private LayoutInflater inflater;

    // 1: list layout (default).
    // 2: grid layout.
    private int mode = 1;

    /**
     * Values are SoftReference<Bitmap>; release recycles any bitmap still held and then sets this
     * field to null.
     */
    private HashMap bitmapCache;
    /**
     * Cleared and set to null by release.
     */
    private List pendingCallbacks;

    private AlarmRequestManager alarmManager = null;
    /**
     * Rows after filtering; positions passed to getItem, deleteItem and the click listeners index
     * into this list.
     */
    private List items = new ArrayList();
    /**
     * Holds the highlighted row as position + 1, so -1 means not yet found and row p is
     * highlighted when the value is p + 1.
     */
    private int targetPosition = -1;
    /**
     * Passed through to clip playback when a view_type 3 row is opened.
     */
    private boolean needOsd = false;
    /**
     * Row to highlight, matched by id during getView until it is found.
     */
    private AlarmItem targetItem;

    //0:消息提醒 1:录像文件
    private int alertType = 0;
    /**
     * Last device returned by any asynchronous lookup, whichever row asked for it.
     */
    private DeviceItem device;
    /**
     * Maps from_id to DeviceItem and is filled by bindViewData's lookups; download and playback
     * read from it, so a row whose lookup hasn't returned yet has no device.
     */
    private HashMap deviceMap = new HashMap();

    //时间线列表  也就是 录像列表
    private List timeline = new ArrayList();
    /**
     * Fetched lazily on the first list-mode bind.
     */
    private DeviceManager deviceManager;

    /**
     * Filters the incoming list with addFilteredItems before the caches are created; alertType
     * stays 0.
     */
    public AlarmListAdapter(Context context, List items, AlarmItem target)
    {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.alarmManager = AlarmRequestManager.getInstance();
        this.targetItem = target;
        addFilteredItems(items);
        this.bitmapCache = new HashMap();
        this.pendingCallbacks = new ArrayList();
    }

    /**
     * Same as the other constructor, plus the alert type that decides which action buttons and
     * motion icon appear.
     */
    public AlarmListAdapter(Context context, List items, AlarmItem target, int type)
    {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.alarmManager = AlarmRequestManager.getInstance();
        this.targetItem = target;
        addFilteredItems(items);
        this.bitmapCache = new HashMap();
        this.pendingCallbacks = new ArrayList();
        this.alertType = type;
    }

    @Override
    public int getCount()
    {
        if (items != null)
        {
            return items.size();
        }

        return 0;
    }

    @Override
    public AlarmItem getItem(int position)
    {
        return (AlarmItem) items.get(position);
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    /**
     * Asks the alarm manager to delete item, and on success removes by index pos, the position
     * captured when the row was bound, not by the item itself.
     */
    final void deleteItem(AlarmItem item, final int pos)
    {
        alarmManager.deleteAlarm(item, new AlarmRequestManager.ItemsListener()
        {
            @Override
            public void onResult(int result, List list)
            {
                boolean isSuccess = ErrorCodes.isSuccess(result);
                // Either an error code or an empty result list counts as failure and shows a
                // toast.
                if (isSuccess && !CommonUtils.isListEmpty(list))
                {
                    items.remove(pos);
                    notifyDataSetChanged();
                } else
                {
                    AppUtils.showShortToastRes(AppResources.string.tip_delete_failed);
                }
            }
        });
    }

    /**
     * With again false, a clip already saved locally is not downloaded again; again true skips
     * that check.
     */
    private void downloadVideo(boolean again, AlarmItem item) {
        if (!again && MediaDownloader.isPhotoDownloaded(context, item.video_url)) {
            AppUtils.showShortToastRes(AppResources.string.tip_save_image_already);
            return;
        }
        downloadTask = MediaDownloader.downloadPhotoClip(context, item.video_url, item.from_id, 1, new RequestManager.ProgressCallback() {
            @Override
            public void onProgress(long count, long complete) {}

            @Override
            public void onFileResult(int result, File file) {
                // Success needs both a success code and a non-null file.
                boolean isSuccess = ErrorCodes.isSuccess(result) && file != null;
                DeviceItem device = (DeviceItem) deviceMap.get(item.from_id);

                if (isSuccess) {
                    // device is the device looked up for this item's from_id, so the tip
                    // dialog is shown only after that lookup has returned. It closes
                    // itself after 2000 ms.
                    if (device != null){
                        String url = UrlUtils.formatUrl(item.getUrl(3));

                        final SnapshotTipDialog dialog = new SnapshotTipDialog(context, device, url);
                        dialog.show();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        }, 2000);
                    }

                    // The upload and the local save are checked independently, so both, one or
                    // neither may run.
                    if (MediaUtils.isLocalPlaybackReady()){
                        Logger.logDebugTagged("aaa","保存到网盘"+" =====  ");
                        VideoUploader.getInstance().enqueueVideo(file.getAbsolutePath(), StorageConfig.userId);
                    }

                    if (MediaUtils.isRemoteMode()){
                        Logger.logDebugTagged("aaa","保存到本地"+" =====  ");

                        // Above API level Q the file goes to the gallery through StorageUtils;
                        // otherwise a media-scanner broadcast is sent for a path built from the
                        // clip URL's file name plus .mp4.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                            StorageUtils.saveVideoToGallery(file.getAbsolutePath());
                        }else {
                            String name = FileNameUtil.toFileName(item.video_url);
                            String tempPath = name + ".mp4";
                            String path = "/camvue/photo/";
                            String photoPath = StorageUtils.getDirPath(path);
                            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + photoPath + tempPath)));
                        }

                    }


                } else {
                    AppUtils.showShortToast("download fail");
                }

            }}
        );

    }

    /**
     * Appends every item except types 11, 24 and 25, with no view-mode check; null or empty input
     * adds nothing, and the adapter is not notified.
     */
    public void addItems(List list)
    {
        if (!CommonUtils.isListEmpty(list))
        {
            AlarmItem item;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); )
            {
                item = (AlarmItem) iterator.next();
                switch (item.type)
                {
                    case 11:
                    case 24:
                    case 25:
                        break;

                    default:
                        items.add(item);
                        break;
                }
            }

        }
    }

    /**
     * Same type filter as addItems plus a view-mode rule; used by both constructors and by
     * resetItems.
     */
    public void addFilteredItems(List list)
    {
        if (!CommonUtils.isListEmpty(list))
        {
            AlarmItem item;
            for (Iterator iterator = list.iterator(); iterator.hasNext(); )
            {
                item = (AlarmItem) iterator.next();
                switch (item.type)
                {
                    case 11:
                    case 24:
                    case 25:
                        break;

                    default:
                        // && binds tighter than ||, so an item is kept when view_mode is 2, or
                        // when view_mode is 0 and cloud_playback is 1 or 2. For example, view_mode
                        // 0 with cloud_playback 0 is dropped, and so is any view_mode 1.
                        if (item.view_mode == 0 && (item.cloud_playback == 1 || item.cloud_playback == 2) || item.view_mode == 2)
                        {
                            items.add(item);
                        }
                        break;
                }
            }

        }
    }

    /**
     * Builds or recycles a row, then sets listeners, highlight, button visibility and motion icon
     * before bindViewData fills in the text and image.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // New views store their ViewHolder as the tag, and recycled views reuse it.
        if (convertView == null)
        {
            View view;
            holder = new ViewHolder();
            // Grid rows get only the time and image views; the list-only holder fields stay null,
            // and the null checks below rely on that.
            if (mode == 2)
            {
                view = inflater.inflate(AppResources.layout.item_layout_play_alert_grid, parent, false);
                holder.timeText = view.findViewById(AppResources.id.iv_alarm_time);
            } else
            {
                view = inflater.inflate(AppResources.layout.item_layout_play_alert_list, parent, false);

                holder.typeText = view.findViewById(AppResources.id.tv_alarm_type);
                holder.descText = view.findViewById(AppResources.id.tv_alarm_desc);
                holder.downloadIcon = view.findViewById(AppResources.id.iv_alert_download);
                holder.motionIcon = view.findViewById(AppResources.id.iv_alert_motion);
                holder.deleteLayout = view.findViewById(AppResources.id.ll_alert_delete);
                holder.motionLayout = view.findViewById(AppResources.id.ll_alert_motion);
                holder.downloadLayout = view.findViewById(AppResources.id.ll_download);
            }
            holder.imageView = view.findViewById(AppResources.id.iv_alarm_image);
            view.setTag(holder);
            convertView = view;
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // view_type 0 downloads the clip, view_type 3 plays the recorded segment
        if (holder.downloadIcon != null) holder.downloadIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                Logger.logDebugTagged("robin", "pos:" + position);
                // position comes from the getView call that set this listener; listeners are set
                // again on every bind, so a recycled row uses its current position.
                AlarmItem item = getItem(position);
                DeviceItem device = (DeviceItem) deviceMap.get(item.from_id);
                switch (item.view_type) {
                    case 0:
                        downloadVideo(false, item);
                        break;

                    case 3:

                        // Playback starts at the alarm's create_time and ends at the create_time
                        // of the entry just before it in timeline; if the item isn't in timeline
                        // or is its first entry, the clip is 20 minutes long.
                        long begin = item.create_time;
                        long end;
                        int i = 0;
                        for (i = 0; i < timeline.size(); i++) {
                            if (TextUtils.equals(item.id, ((AlarmItem) timeline.get(i)).id))
                                break;
                        }
                        if (i >= timeline.size()) {
                            i = -1;
                        }

                        // i is -1 when not found and 0 for the first entry; both fall back to
                        // begin + 1,200,000 ms.
                        if (i <= 0) {
                            end = begin + 60 * 20 * 1000;
                        } else {
                            end = ((AlarmItem) timeline.get(i - 1)).create_time;
                        }
                        String url = UrlUtils.formatUrl(item.getUrl(3));
                        // Example: begin 1,000,000 ms and a previous entry at 1,045,500 ms give
                        // 45,500 / 1000 = 45 seconds, truncated.
                        long duration = (end - begin) / 1000;
                        Logger.logDebugMessage("startTime:" + begin + " endTime-startTime:" + duration + " need osd:" + needOsd);
                        if (device != null) {
                            // offset_seconds is converted to milliseconds as a long; without a
                            // cached device the click only logs.
                            PlayClipFragment.startWithAlertCloud(context, device.physical_id, device.device_name, begin, device.offset_seconds*1000L, (int) duration, needOsd, true, url);
                        } else {
                            Logger.logDebugMessage("mDeviceItem==null");
                        }

                        break;
                }
            }
        });


        // A new listener on each bind captures the current position for the confirm dialog.
        if (holder.deleteLayout != null) holder.deleteLayout.setOnClickListener(new DeleteClickListener(AlarmListAdapter.this, position));



        // The search runs only while targetPosition is -1; once it is set, including through
        // setTargetPosition, no further matching happens.
        if (targetItem != null && targetPosition == -1)
        {
            AlarmItem safeItem = getSafeItem(position);
            if (targetItem.id.equals(safeItem.id))
            {
                Logger.logDebugMessage("--get-target---");
                // Stored as position + 1; see targetPosition.
                targetPosition = position + 1;
            }
        }

        //当前的条目
        if (targetPosition - 1 == position)
        {
            // The target row is tinted and, in list mode, shows actions by alertType: type 1 shows
            // download and delete and hides motion; otherwise only view_type 3 gets the download
            // button.
            convertView.setBackgroundColor(context.getResources().getColor(AppResources.color.pink_2));

            if (holder.downloadIcon != null) {
                Logger.logDebugMessage("mAlertType:" + alertType + "  view_type:" + getItem(position).view_type + " cloud:" + getItem(position).cloud_playback);
                if (alertType == 1) {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                    holder.deleteLayout.setVisibility(View.VISIBLE);
                    holder.motionLayout.setVisibility(View.GONE);
                } else {
                    if (getItem(position).view_type == 3) {
                        holder.downloadIcon.setVisibility(View.VISIBLE);
                        holder.downloadLayout.setVisibility(View.VISIBLE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    } else {
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.downloadLayout.setVisibility(View.GONE);
                        holder.deleteLayout.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Every other row goes back to white and hides download and delete, which undoes a
            // recycled target row's state.
            convertView.setBackgroundColor(Color.WHITE);
            if (holder.downloadIcon != null) {
                holder.downloadIcon.setVisibility(View.GONE);
                holder.deleteLayout.setVisibility(View.GONE);
            }
        }


        //消息
        if (this.alertType == 0 && holder.motionIcon != null) {
            // For alertType 0 the motion icon is always shown, chosen from moving_object; an
            // unknown or empty value uses the generic detection icon.
            holder.motionIcon.setVisibility(View.VISIBLE);
            holder.motionLayout.setVisibility(View.VISIBLE);
            String movingObject = getItem(position).moving_object;
            Logger.logDebugMessage("----movingtype:" + movingObject);
            if (!TextUtils.isEmpty(movingObject)) {
                if (movingObject.equals("People"))
                    holder.motionIcon.setImageResource(AppResources.drawable.icon_people_detected);
                else if (movingObject.equals("Vehicle"))
                    holder.motionIcon.setImageResource(AppResources.drawable.icon_car_detected);
                else if (movingObject.equals("Animal"))
                    holder.motionIcon.setImageResource(AppResources.drawable.icon_pets_detected);
                else if (movingObject.equals("Package"))
                    holder.motionIcon.setImageResource(AppResources.drawable.icon_alert_package);
                else
                    holder.motionIcon.setImageResource(AppResources.drawable.icon_alert_detected);
            } else {
                holder.motionIcon.setImageResource(AppResources.drawable.icon_alert_detected);
            }

        }


        bindViewData(holder, getItem(position));
        return convertView;
    }

    /**
     * Grid mode shows only the time; list mode also starts the device lookup for the type text.
     * Both then load the thumbnail.
     */
    public void bindViewData(ViewHolder holder, AlarmItem item)
    {
        if (mode == 2)
        {
            // Formats create_time in GMT as a 12-hour clock with AM/PM, for example 03:04:05 PM.
            holder.timeText.setText(String.format("%s",
                    DateUtils.formatInGmtZone("hh:mm:ss a",
                            item.create_time)));

        } else
            {

                if (deviceManager == null) {
                    deviceManager = DeviceManager.getInstance();
                }

                if (deviceManager != null)
                {
                    // The lookup is asynchronous. Its result is stored per from_id for use by
                    // download and playback.
                    holder.typeText.setTag(item);
                    deviceManager.getDeviceAsync(item.from_id,new DeviceManager.DeviceItemCallback() {
                        @Override
                        public void onDevice(DeviceItem deviceItem) {

                            device = deviceItem;
                            deviceMap.put(item.from_id, deviceItem);
                            // typeText's tag was set to this item before the call; the identity
                            // check stops a lookup that returns after the row was recycled for
                            // another item from overwriting that item's text.
                            if (holder.typeText.getTag() == item) holder.typeText.setText(item.getDescribe(deviceItem));;
                        }
                    });
            }

            holder.descText.setText(String.format("%s", DateUtils.formatInGmtZone("hh:mm:ss a", item.create_time)));

        }

        // An image_url holding a JSON array is replaced in the item by its first entry's
        // image_url, so later binds skip the parse; an unparsable or empty array leaves it
        // unchanged.
        if (item.image_url.startsWith("[")){
            try {
                Type type = new TypeToken<List<AlarmAdapter.ImageInfo>>(){}.getType();
                List<AlarmAdapter.ImageInfo> imageInfos = new com.google.gson.Gson().fromJson(item.image_url, type);
                item.image_url = imageInfos.get(0).image_url;
            } catch (Exception e) {

            }
        }

        // The thumbnail URL comes from getUrl(3), the same call used for playback and the snapshot
        // dialog.
        String url = UrlUtils.formatUrl(item.getUrl(3));

        ImageLoader.setViewImage(holder.imageView, url);
    }

    /**
     * Returns a new list holding the same item objects, or null when there are none.
     */
    public List getItems()
    {
        if (!CommonUtils.isListEmpty(items))
        {
            List list = new ArrayList();
            AlarmItem item;
            // The update clause adds the item fetched in the body, so each item is added once.
            for (Iterator iterator = items.iterator(); iterator.hasNext(); list.add(item))
            {
                item = (AlarmItem) iterator.next();
            }

            return list;
        } else
        {
            return null;
        }
    }

    /**
     * Read in getView and bindViewData; 2 selects grid and any other value selects list.
     */
    public void setMode(int alertMode)
    {
        mode = alertMode;
    }

    public void setNeedOsd(boolean needOsd)
    {
        this.needOsd = needOsd;
    }

    /**
     * Clears the pending callbacks and recycles bitmaps still held by soft references; afterwards
     * both fields are null, so a second call does nothing.
     */
    public void release()
    {
        if (pendingCallbacks != null)
        {
            AlarmRequestManager.BitmapListener listener;
            for (Iterator iterator = pendingCallbacks.iterator(); iterator.hasNext(); )
            {
                listener = (AlarmRequestManager.BitmapListener) iterator.next();
            }

            pendingCallbacks.clear();
            pendingCallbacks = null;
        }
        if (bitmapCache != null)
        {
            SoftReference softReference;
            Bitmap bitmap;
            for (Iterator iterator = bitmapCache.entrySet().iterator(); iterator.hasNext(); )
            {
                softReference = (SoftReference) ((Map.Entry) iterator.next()).getValue();
                bitmap = (Bitmap) softReference.get();
                // Skips soft references that are already cleared and bitmaps that are already
                // recycled.
                if (bitmap != null && !bitmap.isRecycled())
                {
                    bitmap.recycle();
                }
            }

            bitmapCache.clear();
            bitmapCache = null;
        }
    }

    /**
     * Returns -1 for an empty list or a pos past the end; a negative pos is returned unchanged.
     */
    public int checkPosition(int pos)
    {
        if (CommonUtils.isListEmpty(items) || pos >= items.size())
        {
            return -1;
        } else
        {
            return pos;
        }
    }

    /**
     * Clears the rows and refills them with the type filter only, without the view-mode rule; the
     * adapter is not notified.
     */
    @SuppressWarnings("unchecked")
    public void replaceItems(List list)
    {
        items.clear();
        addItems(list);
    }

    /**
     * Clears the rows and refills them through addFilteredItems; the adapter is not notified.
     */
    @SuppressWarnings("unchecked")
    public void resetItems(List list)
    {
        items.clear();
        addFilteredItems(list);
    }

    /**
     * Takes the stored form directly: pass row + 1 to highlight a row, or -1 to search for
     * targetItem again.
     */
    public void setTargetPosition(int position)
    {
        targetPosition = position;
    }

    /**
     * Copies the entries into a list the adapter owns, so later adds or removals on the argument
     * don't change it; both branches end holding only the new entries.
     */
    public void setTimeline(List timeline)
    {
        if (this.timeline.isEmpty())
        {
            this.timeline.addAll(timeline);
        } else
        {
            this.timeline.clear();
            this.timeline = new ArrayList();
            this.timeline.addAll(timeline);
        }
    }

    /**
     * Returns null for an empty list or an out-of-range index instead of throwing.
     */
    public AlarmItem getSafeItem(int position)
    {

        if (CommonUtils.isListEmpty(items) || position < 0 || position >= items.size())
        {
            return null;
        } else
        {
            return (AlarmItem) items.get(position);
        }
    }

    /**
     * Holds one row's views; which fields are set depends on the mode when the row was inflated.
     */
    private class ViewHolder {

        public ImageView imageView = null;
        public TextView timeText = null;
        public TextView typeText = null;
        public TextView descText = null;
        public ImageView downloadIcon = null;
        public ImageView motionIcon = null;
        public LinearLayout deleteLayout = null;
        public LinearLayout motionLayout = null;
        public LinearLayout downloadLayout = null;
    }
}
