/*
 * Drives the media gallery grid. setList sorts items newest first, numbers each distinct day as a
 * section that serves as the header id, and passes the list to the base class. Each cell is sized
 * to a third of the screen width and shows a thumbnail, an asynchronously fetched video duration
 * and, in edit mode, a selection mark. Headers read today, yesterday or the item's date. Selection
 * lives in mDelBeans, which exists only in edit mode and is cleared whenever the list is replaced
 * or appended to.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class GalleryAdapter extends CommonGridHeaderAdapter<MediaItem> {
    protected final boolean mIsEdit;
    /**
     * Holds the items selected in edit mode; it is null otherwise, so each use is guarded by
     * mIsEdit.
     */
    protected List<MediaItem> mDelBeans = null;
    protected ImageLoader mImageLoader = null;
    
    /**
     * Next section number to hand out; reset to 1 at the start of every setList.
     */
    private static int mSection = 1;
    private Map<String, Integer> mSectionMap = new HashMap<String, Integer>();

    public GalleryAdapter(Context context, boolean isEdit) {
        super(context, null, R.layout.item_gallary_grid_header, R.layout.item_gallery_grid);
        mIsEdit = isEdit;
        if (mIsEdit) {
            mDelBeans = new ArrayList<MediaItem>();
        }   
        mImageLoader = new ImageLoader(90, 160);
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position,
    		long id) {		
		if (mIsEdit) {
			try {
				MediaItem m = getItem(position);
				ImageView selImg = (ImageView)(view.findViewById(R.id.iv_item_select));
				// The selection icon's selected state drives the toggle, and the item is added to
				// or removed from mDelBeans to match.
				if (selImg.isSelected()) {
					mDelBeans.remove(m);
					selImg.setSelected(false);
				} else {
					mDelBeans.add(m);
					selImg.setSelected(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
    public void switchSelectAll() {
    	if (mIsEdit) {
    		// Toggles: when every item is selected the selection empties, otherwise it becomes all
    		// items, e.g. 3 of 5 selected becomes 5. Marks on screen change only when cells are
    		// next bound.
    		if (mDelBeans.size() == getCount()) {
    			mDelBeans.clear();
    		} else if (!Utils.isEmpty(mDatas)) {
    			mDelBeans.clear();
    			for (MediaItem mediaItem : mDatas) {
    				mDelBeans.add(mediaItem);
				}
    		}	
    	}
    	
    	return;
    }
    
    public List<MediaItem> getSelectData() {
    	
    	// Returns the live selection list, not a copy.
    	return mIsEdit ? mDelBeans : null;
    }
    
    public void removeData(List<MediaItem> removes) {
    	if (!Utils.isEmpty(removes) && !Utils.isEmpty(mDatas)) {
    		for (MediaItem mediaItem : removes) {
				mDatas.remove(mediaItem);
				if (mIsEdit) {
					mDelBeans.remove(mediaItem);
				}	
			}
    	}
    	
    	return;
    }
    
    @Override
    public void addList(List<MediaItem> datas) {
    	// Re-running setList on the merged list re-sorts and renumbers all sections and also
    	// clears any selection.
    	super.addList(datas);
    	
    	setList(mDatas);
    }

    @Override
    public void setList(List<MediaItem> data) {
    	Collections.sort(data, new TimeComparator());
    	
    	mSection = 1;
    	mSectionMap.clear();
    	
    	ListIterator<MediaItem> it= data.listIterator();
    	while (it.hasNext()) {
			MediaItem item = it.next();
			String dateTime = item.getYmdTime();
			
			// The first item of a new day takes the next number and later items reuse it, e.g.
			// days A, A, B give sections 1, 1, 2.
			if (!mSectionMap.containsKey(dateTime)) 
			{
				item.setSection(mSection);
				mSectionMap.put(dateTime, mSection);
				mSection++;
			} 
			else
			{
				item.setSection(mSectionMap.get(dateTime).intValue());
			}
		}    	
    	super.setList(data);
        
        if (mIsEdit) {
            mDelBeans.clear();
        }
    }
    
    @Override
    public long getHeaderId(int position) {
    	// items of the same day share a section index, which identifies the header
    	return mDatas.get(position).getSection();
    }

    @Override
    public void convert(final ViewHolder holder, final MediaItem item, boolean isBind) {
    	FrameLayout galleryItemContainer = (FrameLayout) holder.getView(R.id.gallery_item_container);
    	ViewGroup.LayoutParams lp = galleryItemContainer.getLayoutParams();
    	lp.height = setContainerHeight();
    	galleryItemContainer.setLayoutParams(lp);
    	
        holder.setVisibility(R.id.iv_item_select, mIsEdit? View.VISIBLE : View.GONE);
        if (item.isVideo()) {
            holder.setVisibility(R.id.iv_video_icon, View.VISIBLE);
            holder.setVisibility(R.id.tv_video_time, View.VISIBLE);

            // The duration is requested only when the cell shows a new item, and the text is
            // cleared first so a recycled cell does not show the previous video's length.
            if (isBind) {
            	holder.setText(R.id.tv_video_time, "");
                LocalPlayer.requestVideoInfo(item.mVideo,
						new LocalPlayer.PlaybackCallback() {
							@Override
							public void onResult(boolean bResult,
									TimeOfDay begin, TimeOfDay end) {
								// The tag check drops results that arrive after the holder was
								// rebound to another item.
								if (bResult && holder.getTag() == item) {
									int all = end.getSeconds() - begin.getSeconds();
									String strTime;
									// Durations format as mm:ss below an hour and hh:mm:ss
									// otherwise, e.g. 75 s gives 01:15 and 3725 s gives 01:02:05;
									// a non-positive span shows 00:01.
									if (all <= 0) {
										strTime = String.format("%02d:%02d", 0, 1);
									} else if (all < 3600) {
										strTime = String.format("%02d:%02d", (all / 60), (all % 60));
									} else {
										int last = all % 3600;
										strTime = String.format("%02d:%02d:%02d", (all / 3600), (last / 60), (last % 60));
									}
									
									holder.setText(R.id.tv_video_time, strTime);
								}
							}
						});
            }
        } else {
            holder.setVisibility(R.id.iv_video_icon, View.GONE);
            holder.setVisibility(R.id.tv_video_time, View.GONE);
        }
        
        // Clears the previous bitmap so a recycled cell shows nothing until the loader sets this
        // item's picture.
        holder.setViewImage(R.id.iv_item_image, (Bitmap) null);
        mImageLoader.setViewImage(item.mPicture, (ImageView)holder.getView(R.id.iv_item_image));
        
        if (mIsEdit) {
        	ImageView selImg = (ImageView) holder.getView(R.id.iv_item_select);
    		selImg.setSelected(mDelBeans.contains(item));
        }
    }
    
    private int setContainerHeight() {
    	int spacing = mContext.getResources().getDimensionPixelOffset(R.dimen.gallery_item_space);
    	// Three columns with four gaps: a 1080 px width and 10 px spacing give (1080 - 40) / 3 =
    	// 346.
    	return (ScreenUtil.getScreenWidth(mContext) - spacing * 4)/3;
    }
  
    @Override
    public void convertHeader(ViewHolder holder, MediaItem item) {
    	Calendar cSys = Calendar.getInstance();
    	cSys.setTimeInMillis(System.currentTimeMillis());
    	
    	Calendar cItem = Calendar.getInstance();
    	cItem.setTimeInMillis(item.mTime);
    	
    	int sysYear = cSys.get(Calendar.YEAR);
    	int itemYear = cItem.get(Calendar.YEAR);
    	
    	int sysDay = cSys.get(Calendar.DAY_OF_YEAR);
    	int itemDay = cItem.get(Calendar.DAY_OF_YEAR);
    	// Subtracting a day on a Calendar copy handles year boundaries: on 1 January, yesterday is
    	// 31 December of the previous year.
    	Calendar cYesterday = (Calendar) cSys.clone();
    	cYesterday.add(Calendar.DAY_OF_YEAR, -1);
    	
    	if ((sysYear == itemYear) && (sysDay == itemDay)) {
    		holder.setText(R.id.tv_header, R.string.today);
    	} else if ((cYesterday.get(Calendar.YEAR) == itemYear) && (cYesterday.get(Calendar.DAY_OF_YEAR) == itemDay)) {
    		holder.setText(R.id.tv_header, R.string.yesterday);
    	} else {
    		holder.setText(R.id.tv_header, item.getYmdTime());
    	}
 
    }
    
    public class TimeComparator implements Comparator<MediaItem>{

        @Override
        public int compare(MediaItem lhs, MediaItem rhs) {
            // Compares the decimal strings of mTime with rhs first, giving descending order.
            return String.valueOf(rhs.mTime).compareTo(String.valueOf(lhs.mTime));
        }
    }
}
