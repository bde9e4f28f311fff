/*
 * Shows the user's scene modes as a list, fetched through LoginManager.requestModeInfos and
 * reordered by a saved order from SortModeCache. setupList creates the adapter, a cancelable
 * loading dialog and an empty list, then starts the load. The shared modes list is what the
 * adapter, the sort step and every result handler read and change. Adding goes through
 * CreateNewModeActivity and tapping a row opens SceneModeInfosFragment, and their results come
 * back through onActivityResult to add or remove one entry. An options item opens the order
 * editor, and events 26 and 27 trigger a re-sort or a full reload.
 */
package app.scenemode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.ModeInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.scene.CreateNewModeActivity;
import com.cydedex.ui.scene.SceneModeOrderEditActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import account.LoginManager;
import app.api.MomentCallbacks;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

public class SceneModeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request codes that onActivityResult uses to tell an added mode from a removed one; the
     * second is passed to startFragmentForResult but is still handled in that same method.
     */
    private static final int ACTIVITY_REQUEST_CREATE_MODE_INFO = 10001;
    private static final int FRAGMENT_REQUEST_DELETE_MODE_INFO = 10003;

    private ScrollableListView modeListView;
    private View addModeButton;

    /**
     * A raw list of ModeInfo that is null until setupList runs; the adapter, sortModes and the
     * result handlers all share this one instance, and it is handed to the order editor as a
     * Serializable.
     */
    private List modes;
    private ModeListAdapter modeAdapter;
    private Dialog loadingDialog;

    public SceneModeFragment() {}

    /**
     * Colors the whole title with a span; a color of 0 leaves the text untinted, though the text
     * is still copied into a new builder.
     */
    private SpannableStringBuilder tintTitle(CharSequence title, int color) {
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        if (color != 0)
            builder.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Picks a fixed color per brand theme, checking the themes in this order; a brand that matches
     * none gets the same value as the first branch.
     */
    private int getThemeColor() {
        if (BrandConfig.isBlueThemeBrand()) {
            return 0xFF00A8E2;
        } else if (BrandConfig.isRedThemeBrand()) {
            return 0xFFBA0C2F;
        } else if (BrandConfig.isTealThemeBrand()) {
            return 0xFF06C1AE;
        } else if (BrandConfig.isOrangeThemeBrand()) {
            return 0xFFEA5514;
        }
        return 0xFF00A8E2;
    }

    /**
     * Appends the new mode at the end of the list, not at a saved position; nothing happens when
     * the intent or its extra is missing.
     */
    private void handleAddModeResult(Intent intent) {
        if (intent != null) {
            ModeInfo info = intent.getParcelableExtra("extra_data_add_mode_info");
            if (info != null) {
                modes.add(info);
                modeAdapter.notifyDataSetChanged();
            }
        }
    }

    private void handleDeleteModeResult(Intent intent) {
        if (intent != null) {
            ModeInfo info = intent.getParcelableExtra("extra_data_mode_info");
            if (info != null) {
                // Removes the matching entry; a missing intent or extra leaves the list as it was.
                modes.remove(info);
                modeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The adapter is attached before modes is assigned, which works because getCount treats a null
     * list as empty.
     */
    private void setupList() {
        modeAdapter = new ModeListAdapter();
        modeListView.setAdapter(modeAdapter);
        // The dialog is shown before the request and is dismissed by the callback in loadModes;
        // making it cancelable lets the user close it before the result arrives.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        loadingDialog.setCancelable(true);

        modes = new ArrayList<ModeInfo>();
        loadModes();
    }

    private void loadModes() {
        // The result code is not checked, and the dialog closes on every callback; a null or empty
        // list keeps the current entries and leaves the adapter unrefreshed.
        LoginManager.requestModeInfos(new MomentCallbacks.ListListener() {
            @Override
            public void onResult(int result, List list) {
                loadingDialog.dismiss();
                if (list != null && list.size() > 0) {
                    modes.clear();
                    modes.addAll(list);

                    // sortModes notifies the adapter itself, so no separate refresh is needed
                    // after the list is replaced.
                    sortModes();
                }
            }
        });
    }

    // Puts the modes in the saved order first, followed by the modes without a saved position
    private void sortModes() {
        // The cache is read as index-to-mode_type pairs: key i holds the mode_type that belongs at
        // position i.
        ArrayMap cache = SortModeCache.loadSortModes();

        if (!CommonUtils.isMapEmpty(cache)) {
            Collection values = cache.values();

            List<ModeInfo> others = new ArrayList<ModeInfo>();
            List<ModeInfo> customs = new ArrayList<ModeInfo>();

            for (ModeInfo info : (List<ModeInfo>)modes) {
                // Modes whose type appears nowhere in the cache go to the tail list, in their
                // fetched order.
                if (!values.contains(info.mode_type))
                    others.add(info);
            }

            // For example, fetched types [0, 1, 5, 7] with cache {0: 7, 1: 0} give customs [7, 0]
            // and others [1, 5], so the list becomes 7, 0, 1, 5; only the first mode that matches
            // each cached type is taken.
            for (int i = 0; i < cache.size(); ++i) {
                for (ModeInfo info : (List<ModeInfo>)modes) {
                    if ((Integer)cache.get(i) == info.mode_type) {
                        customs.add(info);
                        break;
                    }
                }
            }

            modes.clear();
            modes.addAll(customs);
            modes.addAll(others);
        }
        // Runs even when the cache is empty, so the adapter redraws after every sort request.
        modeAdapter.notifyDataSetChanged();
    }

    private class ModeListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns 0 for a null list, which lets the list view query the adapter before
            // setupList assigns modes.
            return modes != null && modes.size() > 0 ? modes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return modes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow the current order and change when the
            // list is re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            // Rows are recycled: a fresh row is inflated once and its child views are cached in a
            // ViewHolder tag, and later reuses read the tag instead of searching again.
            if (convertView == null) {
                convertView = View.inflate(getContext(), AppResources.layout.item_scene_mode, null);
                viewHolder = new ViewHolder();
                viewHolder.titleText = convertView.findViewById(AppResources.id.tv_mode);
                viewHolder.iconView = convertView.findViewById(AppResources.id.iv_mode);
                viewHolder.dividerView = convertView.findViewById(AppResources.id.divider_line);
                viewHolder.itemContainer = convertView.findViewById(AppResources.id.ll_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The first row gets the top background and the last row gets the bottom one; with a
            // single mode, position 0 matches first, so that row takes the top background while
            // its divider is still hidden below as the last row.
            if (position == 0) {
                viewHolder.itemContainer.setBackgroundResource(AppResources.drawable.bg_home_function_mode_up2);
            } else if (position == getCount() - 1) {
                viewHolder.itemContainer.setBackgroundResource(AppResources.drawable.bg_home_function_mode_down2);
            } else {
                viewHolder.itemContainer.setBackgroundResource(AppResources.drawable.bg_home_function_mode_lr);
            }

            ModeInfo modeInfo = (ModeInfo)modes.get(position);
            viewHolder.titleText.setText(modeInfo.mode_name);

            viewHolder.iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Mode types 0 and 1 get their own icons; every other type shares the custom icon.
            switch (modeInfo.mode_type) {

                case 0:
                    viewHolder.iconView.setImageResource(AppResources.drawable.icon_home_scene_mode_away_on_new);
                    break;

                case 1:
                    viewHolder.iconView.setImageResource(AppResources.drawable.icon_home_scene_mode_away_off_new);
                    break;

                default:
                    viewHolder.iconView.setImageResource(AppResources.drawable.icon_home_scene_mode_custom_on);
            }
            if (position == getCount() - 1) {
                viewHolder.dividerView.setVisibility(View.GONE);
            } else {
                viewHolder.dividerView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            TextView titleText;
            ImageView iconView;
            View dividerView;
            LinearLayout itemContainer;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleRes(AppResources.string.title_txt_scene_mode_setting);
        // Relies on initViews having already bound addModeButton and modeListView.
        addModeButton.setOnClickListener(this);
        modeListView.setOnItemClickListener(this);

        setupList();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_scene_mode_set, null);
    }

    @Override
    protected void initViews() {
        modeListView = (ScrollableListView) findView(AppResources.id.lv_mode);
        addModeButton = findView(AppResources.id.item_add_mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results that are not RESULT_OK are ignored, so the list stays as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_CREATE_MODE_INFO:
                    handleAddModeResult(data);
                    break;

                case FRAGMENT_REQUEST_DELETE_MODE_INFO:
                    handleDeleteModeResult(data);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == AppResources.id.item_add_mode) {
            CreateNewModeActivity.launch(this, context, ACTIVITY_REQUEST_CREATE_MODE_INFO);
        }
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Posts event 307 before letting the base class decide how back is handled.
        NavigationHelper.openPlayer(new EventMessage(307));
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the platform does not invoke the options menu callbacks below.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 12 is shared with onOptionsItemSelected and onPrepareOptionsMenu, which look the
        // item up by it.
        MenuItem item = menu.add(0, 12, 0, getString(AppResources.string.order));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Positions at or past the adapter count are ignored.
        if (position < modeAdapter.getCount()) {
            SceneModeInfosFragment fragment = SceneModeInfosFragment.newInstance((ModeInfo)modes.get(position));
            startFragmentForResult(fragment, FRAGMENT_REQUEST_DELETE_MODE_INFO);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 12) {
            Intent intent = new Intent(context, SceneModeOrderEditActivity.class);
            // The editor is started without a result, so this fragment only reorders its list when
            // event 26 arrives through handleEvent.
            intent.putExtra("extra_mode_data_list", (Serializable) modes);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(12);
        item.setVisible(true);
        // The title is re-tinted each time the menu is prepared, using the brand color from
        // getThemeColor.
        final int color = getThemeColor();
        item.setTitle(tintTitle(item.getTitle(), color));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void handleEvent(EventMessage msg) {
        super.handleEvent(msg);

        // Event 26 reorders the current list from the saved order without fetching, while event 27
        // fetches the whole list again and then sorts it.
        switch (msg.what) {
            case 26:
                sortModes();
                break;
            case 27:
                loadModes();
                break;
        }
    }
}
