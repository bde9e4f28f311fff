/*
 * Turns record slices into time-slice items whose start and end are offsets from a given start
 * time, grouped into one list of normal slices and one of alert slices. Each group is sorted
 * ascending by start, then end, through sort and compareTimeSlice. A group is added to the result
 * only when it holds items, normal first. When CommonUtils.isListEmpty reports the input empty,
 * null is returned instead of a list.
 */
package com.cydedex.support.widget.timeview;

import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.RecordSlice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.util2.CommonUtils;

public class Convertor {
	
    /**
     * Offsets are clamped into 0..endTime-startTime: startTime 1000, endTime 5000 and a slice
     * 900..6000 give the item 0..4000. Normal records are checked first; main and sub records go
     * to the alert list, each with its own constant third value.
     */
    public static List<List<TimeSliceItem>> cloudToTime(List<RecordSlice> recordList, long startTime,long endTime)
    {
        if(CommonUtils.isListEmpty(recordList))
            return null;
        
        List<List<TimeSliceItem>> result = new ArrayList<List<TimeSliceItem>>();
        List<TimeSliceItem> normalList = null;
        List<TimeSliceItem> alertList = null;
        TimeSliceItem item = null;
        long start = 0,end = 0;
        for(RecordSlice slice:recordList)
        {
            start = slice.getStartTime() - startTime;
            if(start <= 0)
                start = 0;
            // end starts as the window length and is lowered to the slice's own end offset when
            // that falls inside the window.
            end = endTime - startTime;
            if((slice.getEndTime() - startTime) <= end)
            {
                end = slice.getEndTime() - startTime;
            }
            if(slice.isTypeNormalRecord())
            {
                if(null == normalList)
                {
                    normalList = new ArrayList<TimeSliceItem>();
                }
                normalList.add(new TimeSliceItem(start,end, -4068612));
            }
            else
            {
                if(null == alertList)
                    alertList = new ArrayList<TimeSliceItem>();
                // A slice that is neither main nor sub is dropped, though alertList may already
                // exist for it; if it stays empty it is left out, so the outer list can come back
                // empty.
                if(slice.isTypeMainRecord())
                    item = new TimeSliceItem(start,end, -1028285);
                else if(slice.isTypeSubRecord())
                    item = new TimeSliceItem(start,end, -10752);
                else
                    continue;
                alertList.add(item);
            }
        }
        
        if(!CommonUtils.isListEmpty(normalList))
        {
            sort(normalList, true);
            result.add(normalList);
        }
        if(!CommonUtils.isListEmpty(alertList))
        {
            sort(alertList, true);
            result.add(alertList);
        }
        return result;
    }
    /**
     * Orders by start, breaking ties by end: 5..10 comes before 5..12, and both come after 3..20;
     * equal items give 0.
     */
    public static int compareTimeSlice(TimeSliceItem lhs, TimeSliceItem rhs) {
        if(lhs.start < rhs.start)
            return -1;
        else if (lhs.start > rhs.start)
            return 1;
        if(lhs.end < rhs.end)
            return -1;
        else if (lhs.end > rhs.end)
            return 1;
        return 0;
    }
    
    /**
     * Unlike cloudToTime, offsets are not clamped, so a slice starting before startTime gets a
     * negative start. Level 0 marks a normal slice, and every other level goes to the alert list.
     */
    public static List<List<TimeSliceItem>> localToTime(List<LocalRecordSlice> sliceList, long startTime)
    {
        if(CommonUtils.isListEmpty(sliceList))
            return null;
        
        List<List<TimeSliceItem>> result = new ArrayList<List<TimeSliceItem>>();
        List<TimeSliceItem> normalList = null;
        List<TimeSliceItem> alertList = null;
        TimeSliceItem item = null;
        
        for(LocalRecordSlice slice:sliceList)
        {
            if(slice.level == 0)
            {
                if(null == normalList)
                {
                    normalList = new ArrayList<TimeSliceItem>();
                }
                normalList.add(new TimeSliceItem(slice.getStartTime() - startTime,slice.getEndTime() - startTime, -4068612));
            }
            else
            {
                if(null == alertList)
                    alertList = new ArrayList<TimeSliceItem>();
                item = new TimeSliceItem(slice.getStartTime() - startTime,slice.getEndTime() - startTime, -10752);
                alertList.add(item);
            }
        }
        
        if(!CommonUtils.isListEmpty(normalList))
        {
            sort(normalList, true);
            result.add(normalList);
        }
        if(!CommonUtils.isListEmpty(alertList))
        {
            sort(alertList, true);
            result.add(alertList);
        }
        return result;
    }
    
    /**
     * A null list is left alone; orderAsc false sorts descending, since sDescComparator calls
     * compareTimeSlice with its arguments swapped.
     */
    public static void sort (List<TimeSliceItem> list,boolean orderAsc)
    {
        if(null != list && orderAsc)
            Collections.sort(list, sAscComparator);
        else if(null != list)
            Collections.sort(list, sDescComparator);
    }

    static Comparator<TimeSliceItem> sAscComparator = new Comparator<TimeSliceItem>() {
        public int compare(TimeSliceItem lhs,TimeSliceItem rhs) {
            return compareTimeSlice(lhs,rhs);
        }
    };
    static Comparator<TimeSliceItem> sDescComparator = new Comparator<TimeSliceItem>() {
        public int compare(TimeSliceItem lhs,TimeSliceItem rhs) {
            return compareTimeSlice(rhs,lhs);
        }
    };
}
