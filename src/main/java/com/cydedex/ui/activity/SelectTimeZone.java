/*
 * Lists time zones fetched by TimeZoneManager.syncTimeZone, marks the one matching the "time_zone"
 * extra, and tracks which row the user taps. In callback mode, the default, a tap only moves the
 * mark, and leaving by back or the home button returns the marked zone as the result. With
 * "is_callback" set to false, each tap also fetches the device for the request id and pushes the
 * tapped time zone to it, showing a success or failure toast.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cydedex.AppResources;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;

import java.util.List;

import account.DeviceManager;
import account.TimeZoneManager;

import app.api.MomentCallbacks;

import app.http.ErrorCodes;

import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;

import app.util2.AppUtils;
import app.util2.CommonUtils;

public class SelectTimeZone extends BaseActivity2 implements AdapterView.OnItemClickListener{
    /**
     * Defaults to true; changed only when the intent carries "is_callback", and requestId is read
     * only in that case too.
     */
    private boolean isCallback = true;
    private ListView listView;
    private TimeZoneAdapter adapter;
    
    private String timeZone;
    private String requestId;
    /**
     * -1 means nothing is selected, in which case saveSelectedResult sets no result.
     */
    private int selectedPosition = -1;
    private List timeZoneList = null;
    
    
    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_select_timezone);
        Intent intent = getIntent();
        if(intent != null)
        {
            if(intent.hasExtra("is_callback"))
            {
                isCallback = intent.getBooleanExtra("is_callback", true);
                requestId = getIntentExtraId();
            }
        }
        
        timeZone = intent.getStringExtra("time_zone");
        
        setTitle(isCallback?AppResources.string.title_home_select_timezone:AppResources.string.txt_device_set_timezone);
        initList();
    }
    
    /**
     * The adapter is redrawn only when the selection actually changes.
     */
    private void setSelectedPosition(View view, int position) 
    {
        if(selectedPosition != position) 
        {
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }    
    
    private void initList() {
    	listView = findViewById(AppResources.id.lv_selecttime);
    	// timeZoneList is still null here, so the list starts empty until the sync callback fills
    	// it.
    	adapter = new TimeZoneAdapter(this, timeZoneList);
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(this);
    	//列表更新
    	TimeZoneManager.syncTimeZone(new TimeZoneManager.TimeZoneCallback() 
    	{
			@Override
			public void onResult(int code, List models) 
			{
				// On failure or a null list the earlier list and selection are kept unchanged.
				if(ErrorCodes.isSuccess(code) && models!=null) 
				{
					timeZoneList = models;
					if(!TextUtils.isEmpty(timeZone) && !CommonUtils.isListEmpty(timeZoneList))
					{
						// The first item whose timezone string equals the passed one is selected
						// and scrolled to; for a match at index 3 selectedPosition becomes 3.
						for(int i = 0; i < timeZoneList.size(); i++)
						{
							if(timeZone.equals(((TimeZoneItem)timeZoneList.get(i)).getTimezone())) 
							{
								setSelectedPosition(null, i);
								listView.setSelection(i);
								break;
							}
						}
					}
					
					// The adapter receives the same list object, so adapter positions and
					// timeZoneList indexes stay aligned.
					if(adapter != null){
						adapter.setItems(timeZoneList);
						adapter.notifyDataSetChanged();
					}
				}
			}});
    }
    
	@Override
	public void onBackPressed() {
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not get it.
		saveSelectedResult();
		super.onBackPressed();
	}

	private void saveSelectedResult() {
		// selectedPosition indexes timeZoneList, which is the list the adapter shows.
		if (!CommonUtils.isListEmpty(timeZoneList) && selectedPosition >= 0){
			TimeZoneItem item = (TimeZoneItem) timeZoneList.get(selectedPosition);
			// The description returned matches the locale used for the row labels.
			String time_zone_des = CommonUtils.isChineseLocale() ? item.getDesc_zh() : item.getDesc_en();
			Intent intent = new Intent();
			intent.putExtra("time_zone", item.getTimezone());
			intent.putExtra("time_zone_des", time_zone_des);
			intent.putExtra("time_zone_item", item);
			setResult(RESULT_OK, intent);
		}
	}

    class TimeZoneAdapter extends InflatingListAdapter
    {
        public TimeZoneAdapter(Context context, List<TimeZoneItem> items) 
        {
            super(context, items, AppResources.layout.item_select_timezone);
        }
        
        @Override
        protected void bindView(ViewFinder finder, Object data, Object oldData) {
            bindItem(finder, (TimeZoneItem) data, (TimeZoneItem) oldData);
        }

        public void bindItem(ViewFinder finder, TimeZoneItem model,TimeZoneItem lastModel) 
        {
            if(CommonUtils.isChineseLocale())
            {
            	// The label is the offset in parentheses followed directly by the description with
            	// no space.
            	finder.setTextAt(AppResources.id.tv_item_time, "(" + model.getOffset() + ")" + model.getDesc_zh());
			}else
			{
				finder.setTextAt(AppResources.id.tv_item_time, "(" + model.getOffset() + ")" + model.getDesc_en());
			}
            
            // INVISIBLE rather than GONE keeps the check mark's space so rows keep the same
            // layout.
            if(finder.getPosition() == selectedPosition) 
            {
                finder.setVisibilityAt(AppResources.id.iv_item_select, View.VISIBLE);
            }
            else
            {
                finder.setVisibilityAt(AppResources.id.iv_item_select, View.INVISIBLE);
            }
        }
    }

	@Override
	public void onItemClick(AdapterView parent, View view, final int position, long id) {
        setSelectedPosition(view, position);

		// In callback mode the choice is only returned on exit; no device update is made.
		if(isCallback) 
		{
			return;
		}
		DeviceManager.getInstance().getDeviceAsync(requestId, new DeviceManager.DeviceItemCallback()
		{
			@Override
			public void onDevice(DeviceItem device) 
			{
				if(device != null) 
				{
					// The tapped position is captured as final and used to read timeZoneList when
					// the device callback runs.
					DeviceManager.getInstance().setTimeZone(device,((TimeZoneItem) timeZoneList.get(position)).getTimezone(), new MomentCallbacks.ResultListener()
					{
						@Override
						public void onResult(int code) 
						{
							if(ErrorCodes.isSuccess(code)) 
							{
								AppUtils.showShortToastRes(AppResources.string.tip_success);
							}
							else
							{
								AppUtils.showShortToastRes(AppResources.string.tip_failed);
							}
						}
					});
				}
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				saveSelectedResult();
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
