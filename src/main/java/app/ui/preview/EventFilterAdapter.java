/*
 * Shows alert-category filters as toggle rows and reports the selected categories to a listener as
 * one dash-joined key string. The constructor builds the filter array once from the brand checks
 * and the device type. getView inflates or reuses a row, and bindFilterView gives that row a click
 * handler that changes the shared selected flags, redraws the list and calls the listener. Entry 0
 * is "all": picking it clears every other entry, and picking any other entry clears it.
 */
package app.ui.preview;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

public class EventFilterAdapter extends BaseAdapter {
	/**
	 * Filters in display order, with the "all" entry and its empty key at index 0. The selected
	 * flags stored here are the whole selection state, and the click handlers change them in
	 * place.
	 */
	private FilterItem[] filters;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Source for the initial selection in buildFilters: when it is empty only "all" starts
	 * selected, otherwise each filter whose key occurs in it starts selected, e.g. "People-Animal"
	 * selects People and Animal.
	 */
	private String mAlarmType = "";
	private DeviceItem device;
	private FilterListener listener;
	public void setListener(FilterListener listener) {
		this.listener = listener;
	}
	public interface FilterListener {
		void onFilterChanged(String filterType);
	}
	public EventFilterAdapter(Context context, DeviceItem devicedao) {
		this.context = context;
		this.device = devicedao;
		inflater = LayoutInflater.from(context);
		// A one-entry array so that filters is set before buildFilters, which replaces it.
		filters = new FilterItem[1];
		filters[0] = new FilterItem(AppResources.string.txt_alert_category_all, "");
		buildFilters();
	}

	private void buildFilters() {
		// The keys are the display positions, and LinkedHashMap keeps insertion order, so the
		// array built below keeps the same order.
		LinkedHashMap<Integer, FilterItem> map = new LinkedHashMap<Integer, EventFilterAdapter.FilterItem>();
		map.put(0, new FilterItem(AppResources.string.txt_alert_category_all, ""));
		map.put(1, new FilterItem(AppResources.string.txt_alert_category_people, "People"));
		map.put(2, new FilterItem(AppResources.string.txt_alert_category_animal, "Animal"));
		map.put(3, new FilterItem(AppResources.string.txt_alert_category_vehicles, "Vehicle"));

		// device types 3 and 8 get the doorbell category
		if(BrandConfig.isFirstBrand() || BrandConfig.isSecondBrand() || BrandConfig.isThirdBrand() || BrandConfig.isFourthBrand() || BrandConfig.isFifthBrand() || BrandConfig.isSixthBrand()){
			// For the listed brands Packages takes position 4, which pushes Other and Doorbell
			// down one place: seven entries with doorbell, six without. For the other brands there
			// are six or five.
			map.put(4, new FilterItem(AppResources.string.txt_alert_category_packages, "Package"));
			map.put(5, new FilterItem(AppResources.string.txt_alert_category_other, "Normal"));
			if(device.device_type==3||device.device_type==8){
				map.put(6, new FilterItem(AppResources.string.txt_alert_category_doorbell, "12-13"));
			}
		}else{
			map.put(4, new FilterItem(AppResources.string.txt_alert_category_other, "Normal"));
			if(device.device_type==3||device.device_type==8){
				map.put(5, new FilterItem(AppResources.string.txt_alert_category_doorbell, "12-13"));
			}
		}

		ArrayList<FilterItem> entryList = new ArrayList<EventFilterAdapter.FilterItem>();
		Iterator<Entry<Integer, FilterItem>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Integer, FilterItem> integerFilterItemEntry = iterator.next();
			entryList.add(integerFilterItemEntry.getValue());
		}
		// Sized to the map, so getCount reports exactly the categories added above.
		filters = entryList.toArray(new FilterItem[entryList.size()]);

		if (TextUtils.isEmpty(mAlarmType)) {
			filters[0].selected = true;
		} else {
			for (int i = 0; i < filters.length; i++) {
				Logger.logDebugMessage(" mAlarmType:" + mAlarmType + "  filter:" + filters[i].filterKey);
				// Matching by substring means a key counts as selected wherever it appears inside
				// mAlarmType. The empty key of entry 0 is excluded.
				if (mAlarmType.contains(filters[i].filterKey) && (filters[i].filterKey != "")) {
					filters[i].selected = true;
				}
			}
		}

	}

	@Override
	public int getCount() {
		return filters.length;
	}

	@Override
	public Object getItem(int position) {
		return filters[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			convertView = inflater.inflate(AppResources.layout.item_event_filter, parent, false);
		}

		// The position is passed twice; the second copy is the index that the click handler
		// captures.
		bindFilterView(position, convertView, position);

		return convertView;
	}

	private void bindFilterView(int position, View ret, final int index) {
		final FilterItem filter = (FilterItem) getItem(position);

		final TextView tv = ret.findViewById(AppResources.id.tv_filter_name);
		tv.setSelected(filter.selected);

		tv.setText(filter.nameResId);
		// A new listener is set on each bind and replaces the one from the row's previous
		// position, so a reused row never toggles its old filter.
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling a non-"all" entry can leave nothing selected. For example, starting
				// from "all", tapping People selects only People, and tapping it again clears it,
				// so the listener gets an empty string.
				if(index!=0){
				    filters[0].selected=false;
				    filter.selected ^= true;
				}else{
					setAllSelected(false);
					filters[0].selected=true;
				}
				notifyDataSetChanged();
				if (listener != null) {
					StringBuilder sbSelectedItems = new StringBuilder();
					// Keys are joined in array order, not in the order they were tapped, so Animal
					// then People still gives "People-Animal".
					for (int i = 0; i < filters.length; i++) {
						if (filters[i].selected) {
							// The separator goes only between selected keys. For
							// example, People and Animal selected out of six give
							// "People-Animal". The "12-13" key itself contains "-".
							if(sbSelectedItems.length() > 0)
								sbSelectedItems.append("-");
							sbSelectedItems.append(filters[i].filterKey);
						}
					}
					// When only "all" is selected the string is empty, because its key is empty.
					listener.onFilterChanged(sbSelectedItems.toString());
				}
			}
		});
	}

	/**
	 * One category: a string resource id for the label, the key reported to the listener, and its
	 * current selection flag.
	 */
	class FilterItem {
		int nameResId;
		String filterKey;
		boolean selected = false;

		public FilterItem(int nameResId, String filterKey) {
			this.nameResId = nameResId;
			this.filterKey = filterKey;
		}
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must refresh the list, as the click handler
	 * does.
	 */
	public void setAllSelected(boolean selected) {
		for (int i = 0; i < filters.length; i++) {
			filters[i].selected = selected;
		}
	}
}
