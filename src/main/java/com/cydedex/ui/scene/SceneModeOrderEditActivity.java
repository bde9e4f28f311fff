/*
 * Lets the user reorder scene modes by dragging rows, then saves that order. The mode list arrives
 * as a serializable intent extra and is held in modeList. The drop listener changes it in place
 * and the adapter reads it directly, so the rows show whatever order the listener leaves. The
 * right toolbar action writes each mode's position and type as a JSON array into DecodePrefs,
 * posts event 26 through NavigationHelper and closes. The left action closes without saving.
 */
package com.cydedex.ui.scene;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ScrollableDragSortListView;
import com.cydedex.support.widget.dragsortlistview.DragSortListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.DecodePrefs;
import app.util2.CommonUtils;

public class SceneModeOrderEditActivity extends CustomToolbarActivity {
    private ScrollableDragSortListView listView;
    private List<ModeInfo> modeList;
    private ModeSortAdapter adapter;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_scene_mode_order_edit);
        // The caller must supply this extra: the adapter treats a list that
        // CommonUtils.isListEmpty reports as empty as zero rows, but the drop listener and
        // onRightClick use modeList directly.
        modeList = (List<ModeInfo>) getIntent().getSerializableExtra("extra_mode_data_list");
        setTitle(R.string.title_txt_scene_mode_setting);
        initListView();
        showToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initListView() {
        listView = findViewById(R.id.lv_mode);
        // dropListener is a field initializer, so it is already set when the activity is
        // constructed, before this runs.
        listView.setDropListener(dropListener);
        adapter = new ModeSortAdapter();
        listView.setAdapter(adapter);
    }

    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {

            // Moves the dragged item by removing it at from and inserting it at to, which counts
            // against the shortened list. Example: [A,B,C] with from 0 and to 2 becomes [B,C] and
            // then [B,C,A].
            ModeInfo modeInfo = modeList.get(from);
            modeList.remove(from);
            adapter.notifyDataSetChanged();
            modeList.add(to, modeInfo);
            adapter.notifyDataSetChanged();

        }
    };

    private class ModeSortAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // When the list is reported empty, no rows are shown and getItem returns null.
            if (!CommonUtils.isListEmpty(modeList)) {
                return modeList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (!CommonUtils.isListEmpty(modeList)) {
                return modeList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position, so a row's ID changes when it is dragged to a new
            // place.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModeSortViewHolder modeSortViewHolder;
            // A recycled row keeps its holder in its tag, so the findViewById lookups run only
            // once for each inflated row.
            if (convertView == null) {
                convertView = View.inflate(SceneModeOrderEditActivity.this, R.layout.item_scene_mode_sort, null);
                modeSortViewHolder = new ModeSortViewHolder();
                modeSortViewHolder.titleView = convertView.findViewById(R.id.tv_mode);
                modeSortViewHolder.iconView = convertView.findViewById(R.id.iv_mode);
                modeSortViewHolder.dividerView = convertView.findViewById(R.id.divider_line);
                modeSortViewHolder.rowLayout = convertView.findViewById(R.id.rl_sort);
                convertView.setTag(modeSortViewHolder);
            } else {
                modeSortViewHolder = (ModeSortViewHolder) convertView.getTag();
            }
            ModeInfo modeInfo = modeList.get(position);
            // mode_name is parsed as HTML and shown as plain text, so entities such as &amp;
            // display as their characters.
            modeSortViewHolder.titleView.setText(Html.fromHtml(modeInfo.mode_name).toString());
            modeSortViewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Types 0 and 1 each have a fixed icon; every other type shares the custom-mode icon.
            switch (modeInfo.mode_type) {
                case 0:
                    modeSortViewHolder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_on_new);
                    break;
                case 1:
                    modeSortViewHolder.iconView.setImageResource(R.drawable.icon_home_scene_mode_away_off_new);
                    break;
                default:
                    modeSortViewHolder.iconView.setImageResource(R.drawable.icon_home_scene_mode_custom_on);
                    break;
            }
            // The last row hides its divider. With a single row, position 0 is also the last, so
            // the divider is hidden and the top background is used, because the position == 0
            // check below comes first.
            if (position == getCount() - 1) {
                modeSortViewHolder.dividerView.setVisibility(View.GONE);
            } else {
                modeSortViewHolder.dividerView.setVisibility(View.VISIBLE);
            }
            if (position == 0) {
                modeSortViewHolder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                modeSortViewHolder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_down2);
            } else {
                modeSortViewHolder.rowLayout.setBackgroundResource(R.drawable.bg_home_function_mode_lr);
            }
            return convertView;
        }

        class ModeSortViewHolder {
            TextView titleView;
            ImageView iconView;
            View dividerView;
            RelativeLayout rowLayout;
        }
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }

    // Saves the new mode order and notifies listeners
    @Override
    protected void onRightClick() {
        // Each entry pairs the position i in the current order with that mode's type. Example:
        // types 2 then 0 are saved as [{"index":0,"mode_type":2},{"index":1,"mode_type":0}]. If a
        // put fails, only that entry is skipped.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < modeList.size(); i++) {
            JSONObject jsonobject = new JSONObject();
            try {
                ModeInfo modeInfo = modeList.get(i);
                jsonobject.put("index", i);
                jsonobject.put("mode_type", modeInfo.mode_type);
                jsonArray.put(jsonobject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The order is stored before the event is posted and replaces any earlier order saved
        // under this key.
        DecodePrefs.putDecodeString("key_mode_sort_list", jsonArray.toString());
        Logger.logError(jsonArray.toString());
        NavigationHelper.openPlayer(new EventMessage(26));
        this.finish();
    }

}
