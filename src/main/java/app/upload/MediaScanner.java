/*
 * Reads the device's MediaStore image and video tables and picks files under the camera folder or
 * directly inside Pictures. scanMedia returns the files not yet in the backup table, split into
 * two lists by a 64 MiB size limit. loadMediaItems returns the files not listed for a given month
 * in the album-status table, sorted by date and interleaved with one header per day. Both run
 * their queries on a new background thread and deliver results through the callback on that
 * thread.
 */
package app.upload;

import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.cydedex.CydedexApp;

import app.media.TimeUtils;
import app.netdisk.FileItem;
import app.util2.FileNameUtil;
import backup.BackupDatabaseHelper;
import backup.BackupItem;
import file2.ListResultCallback;
import file2.SortedListCallback;
import cydedex.storage.DayInfo2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MediaScanner {
    /**
     * Eagerly created shared instance; the public constructor still allows separate instances,
     * each with its own lazily created dbHelper.
     */
    private static MediaScanner instance = new MediaScanner();

    /**
     * Created on the first scanMedia call and reused afterwards; loadMediaItems uses the helper
     * passed to it instead.
     */
    private BackupDatabaseHelper dbHelper;
    /**
     * One row read for loadMediaItems: the file path and the raw DATE_ADDED column as a string,
     * kept unparsed until sorting and grouping.
     */
    public class MediaItem2 {
        public String path;
        public String date;

        public MediaItem2(String path, String date) {
            this.path = path;
            this.date = date;
        }
    }

    public static MediaScanner getInstance() {
        return instance;
    }

    public MediaScanner() {
    }

    /**
     * Results arrive on the worker thread, so a callback that touches the UI must switch threads
     * itself.
     */
    public void scanMedia(SortedListCallback callback) {
        if (dbHelper == null) {
            dbHelper = new BackupDatabaseHelper(CydedexApp.getAppContext());
        }
        Log.e("aaa", "自动备份   ---  003   文件列表入口");
        new Thread(() -> {
            ArrayList<File> smallArray = new ArrayList<>();
            ArrayList<File> bigArray = new ArrayList<>();
            File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // When DCIM/Camera exists, only files under it count as camera files; otherwise any
            // file under DCIM, at any depth, counts.
            File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String dcimPath = dcim.getAbsolutePath();
            if (camera.exists()) {
                dcimPath = camera.getAbsolutePath();
            }
            String picturesPath = pictures.getAbsolutePath();
            // Holds the length of the Pictures path, which is the index of the slash that follows
            // it; a path passes only if its last slash is there. With "/x/Pictures" (length 11),
            // "/x/Pictures/a.jpg" has its last slash at 11 and passes, while
            // "/x/Pictures/Shots/a.jpg" has it at 17 and is skipped.
            int picturesSegments = picturesPath.length();
            Log.e("aaa", "文件路径   " + dcimPath);
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            // Sorted by DATE_ADDED descending, so the newest files are taken first when the cap
            // below is reached.
            Cursor cursor = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
            int totalCount = 0;
            while (cursor.moveToNext()) {
                // totalCount counts only files added to either list, shared across images and
                // videos. The check runs before adding, so at most 20481 files are returned: the
                // one added at 20480 brings the count to 20481. Later rows are still read and
                // passed over.
                if (totalCount > 20480) {
                    continue;
                }
                String path = cursor.getString(0);
                if (path.startsWith(dcimPath)) {
                    // Files whose id already has a backup row are left out, which keeps uploaded
                    // files out of the next queue.
                    BackupItem backupItem = dbHelper.queryBackup(FileNameUtil.getFileId(path));
                    if (backupItem != null) {
                        continue;
                    }

                    File file = new File(path);
                    Log.e("aaa", "搜索照片  ----  " + file.getAbsolutePath());
                    // 67108864 bytes is 64 MiB; a path whose file is missing has length 0 and
                    // lands in the small list.
                    if (file.length() < 67108864L) {
                        smallArray.add(file);
                    } else {
                        bigArray.add(file);
                    }
                } else if (path.startsWith(picturesPath) && path.lastIndexOf("/") == picturesSegments ) {
                    File file = new File(path);
                    BackupItem backupItem = dbHelper.queryBackup(FileNameUtil.getFileId(path));
                    if (backupItem != null) {
                        continue;
                    }
                    Log.e("aaa", "搜索图片  ----  " + file.getAbsolutePath());
                    if (file.length() < 67108864L) {
                        smallArray.add(file);
                    } else {
                        bigArray.add(file);
                    }
                } else {
                    // Files outside both folders are neither added nor counted.
                    continue;
                }
                totalCount++;
            }
            cursor.close();
            String[] videoProjection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};
            // Same filters and the same running count as for images, so videos fill whatever room
            // the images left under the cap.
            Cursor videoCursor = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
            while (videoCursor.moveToNext()) {
                if (totalCount > 20480) {
                    continue;
                }
                String path = videoCursor.getString(0);
                if (path.startsWith(dcimPath)) {
                    File file = new File(path);
                    BackupItem backupItem = dbHelper.queryBackup(FileNameUtil.getFileId(path));
                    if (backupItem != null) {
                        continue;
                    }
                    Log.e("aaa", "搜索视频  ----  " + file.getAbsolutePath());
                    if (file.length() < 67108864L) {
                        smallArray.add(file);
                    } else {
                        bigArray.add(file);
                    }
                } else if (path.startsWith(picturesPath) && path.lastIndexOf("/") == picturesSegments) {
                    File file = new File(path);
                    BackupItem backupItem = dbHelper.queryBackup(FileNameUtil.getFileId(path));
                    if (backupItem != null) {
                        continue;
                    }
                    Log.e("aaa", "搜索视频  ----  " + file.getAbsolutePath());
                    if (file.length() < 67108864L) {
                        smallArray.add(file);
                    } else {
                        bigArray.add(file);
                    }
                } else {
                    continue;
                }
                totalCount++;
            }
            videoCursor.close();
            // totalCount equals the combined size of both lists.
            callback.onResult(totalCount, smallArray, bigArray);
        }).start();
    }

    //返回本地相册文件 排序
    public void loadMediaItems(String month, BackupDatabaseHelper dbHelper, ListResultCallback callback) {

        // Paths present as keys in the month's album-status map are excluded; the status values
        // themselves are not used.
        Map<String, Integer> albumPathStatusMap = dbHelper.getAlbumPathStatus(month);
        Set<String> paths = albumPathStatusMap.keySet();
        long start = System.currentTimeMillis();


        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File camera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The folder paths and the start time are taken on the calling thread, so the logged
        // totals include the time to start the thread.
        String dcimPath = camera.exists() ? camera.getAbsolutePath() : dcim.getAbsolutePath();
        String picturesPath = pictures.getAbsolutePath();
        int picturesSegments = picturesPath.length();
        new Thread(() -> {
            ArrayList<MediaItem2> items = new ArrayList<>();
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED};
            Cursor cursor = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path.startsWith(dcimPath)) {
                    // Unlike scanMedia, exclusion here is by exact path from the month's map
                    // rather than by backup id, and there is no count cap.
                    if (paths.contains(path)) {
                        continue;
                    }
                    String date = cursor.getString(1);
                    items.add(new MediaItem2(path, date));
                } else if (path.startsWith(picturesPath) && !paths.contains(path)) {
                    if (path.lastIndexOf("/") != picturesSegments){
                        continue;
                    }
                    String date = cursor.getString(1);
                    items.add(new MediaItem2(path, date));
                }
            }
            cursor.close();
            long middle = System.currentTimeMillis();
            Log.e("aaa", "图片耗时   " + (middle - start));
            String[] videoProjection = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_ADDED};
            Cursor videoCursor = CydedexApp.getAppContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null, MediaStore.Video.Media.DATE_ADDED + " desc");
            while (videoCursor.moveToNext()) {
                String path = videoCursor.getString(0);
                if (path.startsWith(dcimPath)) {
                    if (paths.contains(path)) {
                        Log.e("aaa", "数据库中有数据了B");
                        continue;
                    }
                    String date = videoCursor.getString(1);
                    items.add(new MediaItem2(path, date));
                }   else if (path.startsWith(picturesPath) && !paths.contains(path)) {
                    if (path.lastIndexOf("/") != picturesSegments){
                        continue;
                    }
                    String date = videoCursor.getString(1);
                    items.add(new MediaItem2(path, date));
                }
            }
            videoCursor.close();
            long latter = System.currentTimeMillis();
            Log.e("aaa", "视频耗时   " + (latter - middle));

            // Orders the DATE_ADDED strings with String.compareTo, largest first, merging images
            // and videos into one timeline.
            Collections.sort(items, (o1, o2) -> o2.date.compareTo(o1.date));
            long latter1 = System.currentTimeMillis();
            Log.e("aaa", "排序耗时   " + (latter1 - latter));

            // day starts empty, so the first item opens a group.
            String day = "";
            ArrayList<FileItem> list = new ArrayList<>();
            // Each time the formatted day changes, a header FileItem of type 0 is added before the
            // item of type 1. For example, two files on one day followed by one on the next give
            // header, item, item, header, item: five entries.
            for (MediaItem2 media : items) {
                String dayStr = TimeUtils.formatMillis(Long.parseLong(media.date), "yyyy-MM-dd");
                if (!dayStr.equals(day)) {
                    list.add(new FileItem(0, Long.parseLong(media.date)));
                    list.add(new FileItem(1, media.path, Long.parseLong(media.date)));
                    // DayInfo2 is built and incremented once per change of day string, not once
                    // per file.
                    new DayInfo2(dayStr).increment();
                    day = dayStr;
                } else {
                    list.add(new FileItem(1, media.path, Long.parseLong(media.date)));
                }
            }
            long latter2 = System.currentTimeMillis();
            Log.e("aaa", "日期耗时   " + (latter2 - latter1));
            Log.e("aaa", "总共耗时   " + (latter2 - start));

            // The list size counts headers as well as files.
            callback.onResult(list);

            Log.e("aaa", "总共文件   " + list.size());

        }).start();
    }
}
