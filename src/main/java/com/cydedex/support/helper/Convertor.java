/*
 * Turns a list of RecordSlice into timeline groups of TimeSliceItem for three record sources,
 * which differ only in how each slice is classed as normal or alert. Each converter shifts start
 * and end back by delta, builds the two groups lazily, sorts each one ascending through sort and
 * compareTimeSlice, and returns the non-empty groups, normal before alert. The two comparators
 * share compareTimeSlice, so descending order is the exact mirror of ascending.
 */
package com.cydedex.support.helper;

import com.cydedex.common.RecordSlice;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.timeview.TimeSliceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Convertor {
	static Comparator<TimeSliceItem> sAscComparator = new Comparator<TimeSliceItem>() {
		@Override
		public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
			return compareTimeSlice(lhs, rhs);
		}
	};

	/**
	 * Swaps the arguments to compareTimeSlice, giving the reverse of the ascending order, ties
	 * included.
	 */
	static Comparator<TimeSliceItem> sDescComparator = new Comparator<TimeSliceItem>() {
		@Override
		public int compare(TimeSliceItem lhs, TimeSliceItem rhs) {
			return compareTimeSlice(rhs, lhs);
		}
	};

    /**
     * Classes slices by isRecord(): true goes to the normal group, false to the alert group.
     * Returns null, not an empty list, when Utils.isEmpty reports the input empty.
     */
    public static List<List<TimeSliceItem>> cloudToTime(List<RecordSlice> slices, long delta) {
        if (Utils.isEmpty(slices)) {
            return null;
        }

        List<List<TimeSliceItem>> timeSlices = new ArrayList<>();
        // Both groups stay null until their first slice, so a kind with no slices adds no group to
        // the result.
        List<TimeSliceItem> normalSlices = null;
        List<TimeSliceItem> alertRecordSlices = null;
        for (RecordSlice slice : slices) {
            if (slice.isRecord()) {
                if (null == normalSlices) {
                    normalSlices = new ArrayList<>();
                }
                // Subtracting delta shifts each item: start 1000, end 1600 and delta 200 give an
                // item spanning 800 to 1400. The third argument is a fixed int, one value for
                // normal items and another for alert items.
                normalSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta, 0xFF7CA6B4));
            } else {
                if (null == alertRecordSlices) {
                    alertRecordSlices = new ArrayList<>();
                }
                alertRecordSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta,  0xFFFFD600));
            }
        }

        if (!Utils.isEmpty(normalSlices)) {
            sort(normalSlices, true);
            // The result holds zero, one or two groups; with only alert slices, index 0 is the
            // alert group, so position alone does not tell the kind.
            timeSlices.add(normalSlices);
        }

        if (!Utils.isEmpty(alertRecordSlices)) {
            sort(alertRecordSlices, true);
            timeSlices.add(alertRecordSlices);
        }

        return timeSlices;
    }

    /**
     * Same as cloudToTime, except a slice is alert only when type equals 2; any other type counts
     * as normal.
     */
    public static List<List<TimeSliceItem>> localToTime(List<RecordSlice> slices, long delta) {
        if (Utils.isEmpty(slices)) {
            return null;
        }
        List<List<TimeSliceItem>> timeSlices = new ArrayList<>();
        List<TimeSliceItem> normalSlices = null;
        List<TimeSliceItem> alertRecordSlices = null;
        for (RecordSlice slice : slices) {
            // type 2 marks an alarm record
            if (slice.type != 2) {
                if (null == normalSlices) {
                    normalSlices = new ArrayList<>();
                }
                normalSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta, 0xFF7CA6B4));
            } else {
                if (null == alertRecordSlices) {
                    alertRecordSlices = new ArrayList<>();
                }
                alertRecordSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta,  0xFFFFD600));
            }
        }

        if (!Utils.isEmpty(normalSlices)) {
            sort(normalSlices, true);
            timeSlices.add(normalSlices);
        }

        if (!Utils.isEmpty(alertRecordSlices)) {
            sort(alertRecordSlices, true);
            timeSlices.add(alertRecordSlices);
        }
        return timeSlices;
    }

    /**
     * Same as cloudToTime, but classes by level: level 0 is normal and every other level, negative
     * ones included, is alert.
     */
    public static List<List<TimeSliceItem>> pivotToTime(List<RecordSlice> slices, long delta) {
        if (Utils.isEmpty(slices)) {
            return null;
        }
        List<List<TimeSliceItem>> timeSlices = new ArrayList<>();
        List<TimeSliceItem> normalSlices = null;
        List<TimeSliceItem> alertRecordSlices = null;
        for (RecordSlice slice : slices) {
            switch (slice.level) {
                case 0: {
                    if (null == normalSlices) {
                        normalSlices = new ArrayList<>();
                    }
                    normalSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta, 0xFF7CA6B4));
                    break;
                }
                default: {
                    if (null == alertRecordSlices) {
                        alertRecordSlices = new ArrayList<>();
                    }
                    alertRecordSlices.add(new TimeSliceItem(slice.start - delta, slice.end - delta, 0xFFFFD600));
                    break;
                }
            }
        }

        if (!Utils.isEmpty(normalSlices)) {
            sort(normalSlices, true);
            timeSlices.add(normalSlices);
        }

        if (!Utils.isEmpty(alertRecordSlices)) {
            sort(alertRecordSlices, true);
            timeSlices.add(alertRecordSlices);
        }
        return timeSlices;
    }

    /**
     * Sorts in place with Collections.sort, which is stable, so items equal in start and end keep
     * their input order; a null list is left alone.
     */
    public static void sort(List<TimeSliceItem> slices, boolean asc) {
        if (slices != null && asc) {
            Collections.sort(slices, sAscComparator);
        } else if (slices != null) {
            Collections.sort(slices, sDescComparator);
        }
    }

    /**
     * Compares by start and breaks ties by end, returning -1, 0 or 1; for equal starts and ends 20
     * and 30 it returns -1. Both arguments must be non-null.
     */
    public static int compareTimeSlice(TimeSliceItem lhs, TimeSliceItem rhs) {
        if (lhs.start < rhs.start) {
            return -1;
        }
        else if (lhs.start > rhs.start) {
            return 1;
        }
        else {
            if (lhs.end < rhs.end) {
                return -1;
            }
            else if (lhs.end > rhs.end) {
                return 1;
            }
        }
        return 0;
    }
}
