/*
 * Queries the media store through a LoaderManager cursor loader and turns the rows into LocalMedia
 * objects for a listener. findFile uses its type argument as the loader id, and onCreateLoader
 * picks the selection for that id from the string builders here. onLoadFinished reads each row by
 * PROJECTION entry and hands the whole list to PhotoInter. One shared instance is obtained through
 * getInstance, and results are sorted by descending row id.
 */
package com.cydedex.support.widget.photo;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoModel {

    public static String TYPE_IMAGE = "image";
    public static String TYPE_VIDEO = "video";
    public static String TYPE_TITLES = "titles";
    public static String TYPE_TRAILER = "trailer";

    private final Uri QUERY_URI = MediaStore.Files.getContentUri("external");

    private static PhotoModel instance;
    private final String DURATION = "duration";

    /**
     * Appended directly after a MIME type column name, this gives a not-equal test against the gif
     * type.
     */
    private final String NOT_GIF = "!='image/gif'";
    private final String ORDER_BY = MediaStore.Files.FileColumns._ID + " DESC";
    /**
     * Used as the lower duration bound for the audio query, producing 500 <= duration.
     */
    private final int AUDIO_DURATION = 500;

    private int type = 0;
    /**
     * isGif, videoMaxS and videoMinS are not set anywhere in this class, so GIFs are excluded and
     * no extra video bounds apply.
     */
    private boolean isGif = false;
    private long videoMaxS = 0;
    private long videoMinS = 0;

    private final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.DURATION,
            MediaStore.Files.FileColumns.DISPLAY_NAME
    };
    /**
     * Two values for the two placeholders of the combined query: the first is the image type, the
     * second the video type.
     */
    private final String[] SELECTION_ALL_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
    private final String SELECTION = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
            + " AND " + MediaStore.MediaColumns.SIZE + ">0";
    private final String SELECTION_NOT_GIF = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
            + " AND " + MediaStore.MediaColumns.SIZE + ">0"
            + " AND " + MediaStore.MediaColumns.MIME_TYPE + NOT_GIF;

    /**
     * Builds a duration range clause. A max of 0 means unbounded (Long.MAX_VALUE), a nonzero
     * videoMaxS narrows it, and the lower bound is the larger of minS and videoMinS. The lower
     * test is strict when the bound is 0 and inclusive otherwise: (0, 0) gives 0 < duration and
     * duration <= 9223372036854775807, while (0, 500) gives 500 <= duration and duration <=
     * 9223372036854775807.
     */
    private String getDurationCondition(long maxS, long minS) {
        maxS = maxS == 0 ? Long.MAX_VALUE : maxS;
        long maxVideooMs = videoMaxS != 0 ? Math.min(videoMaxS, maxS) : maxS;
        long minVideooMs = Math.max(minS, videoMinS);
        return String.format(Locale.CHINA, "%d <%s " + DURATION + " and " +
                DURATION + " <= %d", minVideooMs, minVideooMs == 0 ? "" : "=", maxVideooMs);
    }

    /**
     * Lazily creates the shared instance under a lock on the class. The null check sits inside the
     * lock, so concurrent first calls still get one instance.
     */
    public static PhotoModel getInstance() {
        synchronized (PhotoModel.class) {
            if (instance == null) {
                instance = new PhotoModel();
            }
        }

        return instance;
    }

    /**
     * SQL binds AND tighter than OR, so the GIF filter applies only to the image placeholder and
     * the condition only to the video placeholder. The size test outside the brackets covers both.
     */
    private String getSelectionArgsForAllMediaCondition(String condition, boolean isGif) {
        return "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + (isGif ? "" : " AND " + MediaStore.Files.FileColumns.MIME_TYPE + NOT_GIF)
                + " OR "
                + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + " AND " + condition + ")" + " AND " + MediaStore.MediaColumns.SIZE + ">0";
    }

    private static String getSelectionArgsForSingleMediaCondition(String condition) {
        return MediaStore.Files.FileColumns.MEDIA_TYPE + "=?"
                + " AND " + MediaStore.MediaColumns.SIZE + ">0"
                + " AND " + condition;
    }


    private String[] getSelectionArgsForSingleMediaType(int mediaType) {
        return new String[]{String.valueOf(mediaType)};
    }


    public void findFile(FragmentActivity fragmentActivity, final int type, final PhotoActivity.PhotoInter photoInter) {
        this.type = type;
        // initLoader reuses a loader that already exists for this id instead of creating a new
        // query.
        LoaderManager.getInstance(fragmentActivity).initLoader(type, null, new LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle legs) {
                // Id 0 queries images and videos together, 1 images only, 2 videos within the
                // duration range, and 3 audio with duration of at least 500. Any other id returns
                // null.
                switch (id) {
                    case 0:
                        String all = getSelectionArgsForAllMediaCondition(getDurationCondition(0, 0), isGif);
                        return new CursorLoader(fragmentActivity, QUERY_URI, PROJECTION, all, SELECTION_ALL_ARGS, ORDER_BY);
                    case 1: {
                        String imageSelection = isGif ? SELECTION : SELECTION_NOT_GIF;
                        String[] selectionArgsForSingleMediaType = getSelectionArgsForSingleMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
                        return new CursorLoader(fragmentActivity, QUERY_URI, PROJECTION, imageSelection, selectionArgsForSingleMediaType, ORDER_BY);
                    }
                    case 2: {
                        String videoSelection = getSelectionArgsForSingleMediaCondition(getDurationCondition(0, 0));
                        String[] selectionArgsForSingleMediaType = getSelectionArgsForSingleMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
                        return new CursorLoader(fragmentActivity, QUERY_URI, PROJECTION, videoSelection, selectionArgsForSingleMediaType, ORDER_BY);
                    }
                    case 3: {
                        String audioSelection = getSelectionArgsForSingleMediaCondition(getDurationCondition(0, AUDIO_DURATION));
                        String[] selectionArgsForSingleMediaType = getSelectionArgsForSingleMediaType(MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
                        return new CursorLoader(fragmentActivity, QUERY_URI, PROJECTION, audioSelection, selectionArgsForSingleMediaType, ORDER_BY);
                    }
                }
                return null;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                try {
                    List<LocalMedia> localMedias = new ArrayList<>();
                    if (data != null) {
                        if (data.getCount() > 0) {
                            data.moveToFirst();
                            do {
                                // Columns are looked up by the name at each PROJECTION position,
                                // so reordering PROJECTION changes which value each LocalMedia
                                // argument receives.
                                String path = data.getString(data.getColumnIndexOrThrow(PROJECTION[1]));
                                String pictureType = data.getString(data.getColumnIndexOrThrow(PROJECTION[2]));

                                int imageWidth = data.getInt(data.getColumnIndexOrThrow(PROJECTION[3]));

                                int imageHeight = data.getInt(data.getColumnIndexOrThrow(PROJECTION[4]));

                                int duration = data.getInt(data.getColumnIndexOrThrow(PROJECTION[5]));
                                String name = data.getString(data.getColumnIndexOrThrow(PROJECTION[6]));
                                
                                localMedias.add(new LocalMedia(path, duration, pictureType, imageWidth, imageHeight, name));
                            } while (data.moveToNext());
                        } else {
                            System.out.println("没有相册");
                        }
                    }
                    // Called with an empty list when the cursor is null or has no rows. If reading
                    // a row throws, the exception is printed and the listener is not called.
                    photoInter.fileList(localMedias);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }
        });

    }
}
