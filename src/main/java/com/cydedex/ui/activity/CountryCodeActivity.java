/*
 * Shows a list of countries loaded from a raw JSON resource picked by locale, sorts it by a
 * one-letter key, and returns the tapped entry to the caller. loadCountryList parses each "data"
 * entry into a CountryCodeItem, sortList gives each item its sort letter and orders the list, and
 * only then does the adapter receive it. The sidebar touch handler and the adapter's row binding
 * both use the SectionIndexer lookups, which scan the adapter's current items for the first or
 * last item carrying a given letter, so those lookups only match letters once sortList has run.
 * Tapping a row puts that item in the result intent and finishes the activity.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.contactlist.Character2Spell;
import com.cydedex.support.widget.contactlist.SideBar;

import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;

import app.util2.CommonUtils;
import app.util2.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * select location activity
 * 
 */
public class CountryCodeActivity extends BaseActivity2 implements SectionIndexer, AdapterView.OnItemClickListener {
	
	/**
	 * Created with no items; loadCountryList fills it after parsing and sorting.
	 */
	private CountryCodeAdapter adapter;
	/** sidebar */
	private SideBar sideBar;
	private ListView listView;
	/** dialog */
	private TextView dialogView;
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(AppResources.layout.activity_country_code);
		setTitle(AppResources.string.txt_region);
		listView = findViewById(AppResources.id.list_view);
		adapter = new CountryCodeAdapter(mContext, null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		sideBar = findViewById(AppResources.id.contact_list_sidebar);
		dialogView = findViewById(AppResources.id.contact_list_dialog);
		// Hands the overlay TextView to the sidebar.
		sideBar.setTextView(dialogView);

		// 设置字母导航触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// The touched letter's char code is the section, for example "C" gives 67; -1
				// means no item has that letter, so the list is not scrolled.
				int position = getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		
		// Must run after the adapter exists, since it calls adapter.setItems.
		loadCountryList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void loadCountryList() {
		final boolean isChinese = CommonUtils.isChineseLocale();
		
		// The Chinese or English country list is chosen by the current locale; both are read
		// through JsonUtil.readJsonResource.
		JSONObject jsonObject = isChinese ? JsonUtil.readJsonResource(this, AppResources.raw.country_list_zh) : JsonUtil.readJsonResource(this, AppResources.raw.country_list_en);
		
		List<CountryCodeItem> list = new ArrayList<CountryCodeItem>();
		
		// A JSONException from a missing key or a bad entry stops the loop, but items added before
		// it stay in the list and are still shown.
		try {
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jObj = jsonArray.getJSONObject(i);
				String region = jObj.getString("region");
				String code = jObj.getString("code");
				String country = jObj.getString("country");
				CountryCodeItem item = new CountryCodeItem(region, code, country);
				list.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
    	// With an empty list the adapter keeps its empty state and no sorting is done.
    	if(!CommonUtils.isListEmpty(list)) {
    		list = sortList(list);
    		adapter.setItems(list);
    		adapter.notifyDataSetChanged();
    	}
	}

	private List sortList(List list) {
		
		CountryCodeItem m = null;
		String str = "";
		
		for (int index = 0; index < list.size(); index++) {
			m = (CountryCodeItem) list.get(index);
			// The key is the first character of Character2Spell.getPinYin's output for the country
			// name, upper-cased.
			str = Character2Spell.getPinYin(m.mCountry).substring(0, 1).toUpperCase();
			
			// For example a name whose output starts with "b" gets "B"; anything outside A to Z,
			// such as a digit, gets "#", and since '#' is 35 and 'A' is 65 those items sort ahead
			// of all letters.
			if (str.matches("[A-Z]")) {
				m.setSortLetters(str.toUpperCase()); 
			}else {
				m.setSortLetters("#");
			}
		}
		
		// The locale is checked again here to choose between collator ordering and plain string
		// ordering of names within a letter.
		if (CommonUtils.isChineseLocale()) {
			Collections.sort(list, new ChineseNameComparator());
		} else {
			Collections.sort(list, new StringNameComparator());
		}

		return list;
	}
	
	/**
	 * Orders items by sort letter, then by country name using the Chinese collator.
	 */
	public class ChineseNameComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        // Items compare by sort letter first; names only break ties within one letter.
	        int byLetter = ((CountryCodeItem) a).getSortLetters().compareTo(((CountryCodeItem) b).getSortLetters());
	        return byLetter != 0 ? byLetter : compareByChineseName((CountryCodeItem) a, (CountryCodeItem) b);
	    } 

	    public int compareByChineseName(CountryCodeItem a, CountryCodeItem b){
	    	// A Collator for Locale.CHINA orders the names, so two names under "B" are ranked by
	    	// that collator rather than by char codes.
	    	return java.text.Collator.getInstance(java.util.Locale.CHINA).compare(a.mCountry, b.mCountry);
	    }
	}
	
	/**
	 * Orders items by sort letter, then by the plain string value of the country name.
	 */
	public class StringNameComparator implements Comparator {
	    @Override
	    public int compare(Object a, Object b) {
	        int byLetter = ((CountryCodeItem) a).getSortLetters().compareTo(((CountryCodeItem) b).getSortLetters());
	        return byLetter != 0 ? byLetter : compareByName((CountryCodeItem) a, (CountryCodeItem) b);
	    } 

	    public int compareByName(CountryCodeItem a, CountryCodeItem b){
	    	// String.valueOf turns a null name into "null", so compareTo never runs on null here.
	    	String s1 = String.valueOf(a.mCountry);
	    	String s2 = String.valueOf(b.mCountry);
	    	return s1.compareTo(s2);
	    }
	}
	
	
	@Override
	public Object[] getSections() {
		// Sections are char codes of sort letters, not indexes into this array, so it stays empty.
		return new Object[0];
	}

	/**
	 * according to the first letter position of ListView
	 */
	@Override
	public int getPositionForSection(int section) {
		// Linear scan returning the first index whose sort letter starts with the section char;
		// because the list is sorted, that is the start of the letter's group.
		if (adapter.getItems() != null && adapter.getItems().size() > 0) {
			for (int i = 0; i < adapter.getItems().size(); i++) {
				CountryCodeItem item = (CountryCodeItem) adapter.getItems().get(i);
				String sortStr = item.getSortLetters().toUpperCase();
				char firstChar = sortStr.charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}

	/** 
	 * Returns the last list position whose sort letter matches the section, or -1.
	 */
	public int getLastPositionForSection(int section) {
		
		if (adapter.getItems() != null && adapter.getItems().size() > 0) {
			// Scans from the end, so it returns the last index of the group; for a group spanning
			// indexes 4 to 7 it gives 7.
			for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
				CountryCodeItem item = (CountryCodeItem) adapter.getItems().get(i);
				String sortStr = item.getSortLetters().toUpperCase();
				char firstChar = sortStr.charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * get first letter position of ListView according to position
	 * 
	 */
	@Override
	public int getSectionForPosition(int position) {
		List list = adapter.getItems();
		if(list == null || list.size() == 0) {
			return 0;
		}
		// Returns the sort letter's char code, for example 35 for "#"; an empty or missing list
		// gives 0.
		return ((CountryCodeItem) list.get(position)).getSortLetters().charAt(0);
	}

	class CountryCodeAdapter extends InflatingListAdapter {

		public CountryCodeAdapter(Context context, List<CountryCodeItem> items) {
			super(context, items, AppResources.layout.item_country_code_info_with_sidebar);
		}

		@Override
		protected void bindView(ViewFinder finder, Object data, Object oldData) {
		    bindItem(finder, (CountryCodeItem) data, (CountryCodeItem) oldData);
		}

		public void bindItem(ViewFinder finder, CountryCodeItem model, CountryCodeItem lastModel) {
			finder.setTextAt(AppResources.id.item_country_name, model.mCountry);
			
            // The row's index is looked up from the model and turned into its letter, so each bind
            // costs a scan of the list.
            int position = indexOf(model);
            int section = getSectionForPosition(position);
			
            // Only the first row of a letter group shows the letter header; the rest hide it with
            // GONE.
            if (position == getPositionForSection(section)) {
    			finder.findView(AppResources.id.item_alphabet).setVisibility(View.VISIBLE);
                finder.setTextAt(AppResources.id.item_alphabet, model.getSortLetters());
            } else {
            	finder.findView(AppResources.id.item_alphabet).setVisibility(View.GONE);
            }
            
            // The top line is visible in both branches; only the last row of a group also shows
            // the bottom line.
            if (position == getLastPositionForSection(section)) {
            	finder.findView(AppResources.id.top_line).setVisibility(View.VISIBLE);
            	finder.findView(AppResources.id.bottom_line).setVisibility(View.VISIBLE);
            } else {
            	finder.findView(AppResources.id.top_line).setVisibility(View.VISIBLE);
            	finder.findView(AppResources.id.bottom_line).setVisibility(View.GONE);
            }
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// position indexes straight into the adapter's items, which are the sorted list shown.
		if(adapter != null && !CommonUtils.isListEmpty(adapter.getItems())){
			
			Intent intent = new Intent();
			CountryCodeItem item = (CountryCodeItem) adapter.getItems().get(position);
			// The caller reads the chosen item from the "result_country_code_item" extra.
			intent.putExtra("result_country_code_item", item);
			
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
