/*
 * Backs a sticky-header grid of media items grouped by calendar day, optionally with a
 * multi-select check mark on each cell. setItems sorts the list newest first, then numbers each
 * distinct getYmdTime day 1, 2, 3 in that order and stores the number on the item. getHeaderId
 * hands that number back, so items from the same day share one header, which bindHeader labels as
 * today, yesterday or the date. bindItem fills each cell. When selection is on, selectedItems
 * holds the chosen items and is emptied whenever setItems replaces the list.
 */
package app.ui.gallery;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.util.Logger;

import app.ui.preview.StickyGridAdapter;
import app.ui.preview.ViewFinder;

import app.util2.CommonUtils;
import app.util2.UrlUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GalleryAdapter extends StickyGridAdapter {
    /**
     * Fixed at construction. When false, selectedItems stays null, every selection method does
     * nothing, and getSelectedItems returns null.
     */
    protected final boolean selectable;
    protected List selectedItems = null;
    /**
     * Static, so one counter is shared by every GalleryAdapter; setItems resets it to 1 before
     * numbering.
     */
    private static int sectionCounter = 1;
    /**
     * Maps a getYmdTime day string to its section number, and is rebuilt on each setItems call.
     */
    private Map sectionIds = new HashMap();

    public GalleryAdapter(Context context, boolean enableSelect) {
        super(context, null, AppResources.layout.item_gallary_grid_header, AppResources.layout.item_gallery_grid);
        selectable = enableSelect;
        if (enableSelect) {
            selectedItems = new ArrayList();
        }

    }


    public void bindItem(ViewFinder finder, MediaItem item, boolean isFirstItem) {

        finder.setVisibilityAt(AppResources.id.iv_item_select, selectable ? View.VISIBLE : View.GONE);

        if (item.isVideo()) {
            finder.setVisibilityAt(AppResources.id.iv_video_icon, View.VISIBLE);
            finder.setVisibilityAt(AppResources.id.tv_video_time, View.VISIBLE);
            // Duration is requested only when isFirstItem is true; otherwise the time text keeps
            // whatever the view already shows.
            if (isFirstItem) {
                finder.setTextAt(AppResources.id.tv_video_time,"");
                Logger.logDebug();

                LocalPlayer.requestVideoInfo(item.mVideo, new LocalPlayer.PlaybackCallback() {
                    @Override
                    public void onResult(boolean success, TimeOfDay start, TimeOfDay end) {
                        if (success) {
                            String value;
                            // Length in whole seconds between the start and end times reported by
                            // LocalPlayer.
                            int total_time = end.getSeconds() - start.getSeconds();
                            // Worked examples: 0 or less shows 00:01, 125 shows 02:05, and 3725,
                            // which is over an hour, shows 01:02:05.
                            if (total_time <= 0) {
                                value = String.format("%02d:%02d", 0, 1);
                            } else if (total_time < 60 * 60) {
                                value = String.format("%02d:%02d", total_time / 60, total_time % 60);
                            } else {
                                value = String.format("%02d:%02d:%02d", total_time / 3600, (total_time % 3600) / 60, (total_time % 3600) % 60);
                            }
                            // Runs whenever the callback fires, and writes into the finder
                            // captured at bind time.
                            finder.setTextAt(AppResources.id.tv_video_time,value);

                        }
                    }
                });
            }
        } else if (item.isAlert()) {
            finder.setVisibilityAt(AppResources.id.iv_video_icon, View.VISIBLE);
            finder.setVisibilityAt(AppResources.id.tv_video_time, View.VISIBLE);
            finder.setTextAt(AppResources.id.tv_video_time,"test_alert");

        } else {
            finder.setVisibilityAt(AppResources.id.iv_video_icon, View.GONE);
            finder.setVisibilityAt(AppResources.id.tv_video_time, View.GONE);
        }

        // The picture is loaded as a file URL for every kind of item, video, alert or other.
        ImageLoader.setViewImage(UrlUtils.toFileUrl(item.mPicture), (SimpleDraweeView) finder.findView(AppResources.id.iv_item_image));

        if (selectable) {
            ImageView checkBox = (ImageView) finder.findView(AppResources.id.iv_item_select);
            // contains uses MediaItem equality, so the check mark follows list membership when
            // cells are recycled.
            checkBox.setSelected(selectedItems.contains(item));
        }
    }

    public void bindHeader(ViewFinder finder, MediaItem item) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(item.mTime);
        int year1 = calendar.get(Calendar.YEAR);
        int year2 = eventCal.get(Calendar.YEAR);
        int yday1 = calendar.get(Calendar.DAY_OF_YEAR);
        int yday2 = eventCal.get(Calendar.DAY_OF_YEAR);
        // "Yesterday" compares against the day before today, so it also holds across a change of
        // year.
        Calendar yesterday = (Calendar) calendar.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Today needs both the year and the day of year to match, since the day of year alone
        // repeats every year.
        if (year1 == year2 && yday1 == yday2) {
            finder.setTextResAt(AppResources.id.tv_header, AppResources.string.today);
        } else if (yesterday.get(Calendar.YEAR) == year2 && yesterday.get(Calendar.DAY_OF_YEAR) == yday2) {
            finder.setTextResAt(AppResources.id.tv_header, AppResources.string.yesterday);
        } else {
            String date = item.getYmdTime();
            finder.setTextAt(AppResources.id.tv_header, date);
        }

    }

    /**
     * Returns the live list, not a copy, so callers see later changes; returns null when selection
     * is off.
     */
    public List getSelectedItems() {
        if (selectable) {
            return selectedItems;
        }
        return null;
    }

    /**
     * No-op when selection is off. The new state is decided by the check view's selected flag
     * rather than by list membership. Any failure, such as a bad cast or a missing view, is
     * printed and ignored.
     */
    public void toggleSelection(AdapterView<?> parent, View view, int position, long id) {
        if (selectable) {
            try {
                MediaItem item = (MediaItem) getItem(position);
                ImageView checkBox = view.findViewById(AppResources.id.iv_item_select);
                if (checkBox.isSelected()) {
                    selectedItems.remove(item);
                    checkBox.setSelected(false);
                } else {
                    selectedItems.add(item);
                    checkBox.setSelected(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the item from both the items list and the selection, then redraws.
     */
    public void removeItem(MediaItem item) {
        items.remove(item);
        if (selectable) {
            selectedItems.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void bindItem(ViewFinder finder, Object item, boolean isFirstItem) {
        bindItem(finder, (MediaItem) item, isFirstItem);
    }

    @Override
    public long getHeaderId(int position) {
        MediaItem item = (MediaItem) items.get(position);
        return item.getSection();
    }

    @Override
    public void bindHeader(ViewFinder finder, Object item) {
        bindHeader(finder, (MediaItem) item);
    }

    /**
     * Does nothing if either list is null or empty. Unlike removeItem it does not call
     * notifyDataSetChanged, so the caller must refresh the view.
     */
    public void removeItems(List itemList) {
        if (!CommonUtils.isListEmpty(itemList) && !CommonUtils.isListEmpty(items)) {
            Iterator iterator = itemList.iterator();
            while (iterator.hasNext()) {
                MediaItem item = (MediaItem) iterator.next();
                items.remove(item);
                if (selectable) {
                    selectedItems.remove(item);
                }
            }
        }
    }

    @Override
    public void setItems(List itemList) {
        // Sorts the caller's list in place. Days must be numbered after sorting so that numbers
        // rise from the newest day.
        Collections.sort(itemList,new DateComparator());
        sectionCounter = 1;
        sectionIds.clear();
        ListIterator iterator = itemList.listIterator();
        while (iterator.hasNext()) {
            MediaItem item = (MediaItem) iterator.next();
            String key = item.getYmdTime();
            // The first item of a new day takes the next number; later items of that day reuse it.
            // For example, two items with the same date both get 1.
            if (!sectionIds.containsKey(key)) {
                item.setSection(sectionCounter);
                sectionIds.put(key, sectionCounter);
                sectionCounter++;
            } else {
                item.setSection(((Integer) sectionIds.get(key)).intValue());
            }
        }
        super.setItems(itemList);
        // Any previous selection is dropped because it referred to the old list.
        if (selectable) {
            selectedItems.clear();
        }
    }

    /**
     * Acts as a select-all toggle: if everything is already selected (the size equals getCount) it
     * clears the selection, otherwise it selects every item. With no items both counts are 0, so
     * it just clears. It changes only the list, not the check views.
     */
    public void updateSelectAll() {
        if (selectable) {
            if (selectedItems.size() == getCount()) {
                selectedItems.clear();
            } else if (!CommonUtils.isListEmpty(items)) {
                selectedItems.clear();
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    MediaItem item = (MediaItem) iterator.next();
                    selectedItems.add(item);
                }
            }
        }
    }

    public class DateComparator implements Comparator<MediaItem> {

        /**
         * Compare the first object with the second object.
         *
         * @param object    the object to compare.
         * @param object1 the object to be compared.
         */
        @Override
        public int compare(MediaItem object, MediaItem object1) {
          return   compareByTime(object,object1);
        }

        /**
         * Orders newer items first by comparing the decimal strings of their timestamps.
         */
        public int compareByTime(MediaItem newObject, MediaItem oldObject) {
            // Example: for mTime 200 against 100, "100".compareTo("200") is negative, so the 200
            // item sorts first.
            return String.valueOf(oldObject.mTime).compareTo(String.valueOf(newObject.mTime));
        }
    }
}
