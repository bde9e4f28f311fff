/*
 * Shows one device's presets in a list and opens an editor for adding or changing them.
 * loadPresets fetches the list through DeviceApi.getPresetList, stores it in presets, and switches
 * between the list and an empty placeholder; PresetAdapter reads presets directly to build each
 * row. Each row's LoadingSwitch sends the new on/off value through DeviceApi.setPresetOn and
 * copies it into the item only when the call succeeds. The add button and each row go to
 * PresetEditFragment at once when deviceItem.isExtendValid(5, true) holds; otherwise showEditor
 * first runs a LAN check. Event messages can reload the list or remove one preset from it.
 */
package app.device.preset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;

import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.LanDeviceSearch;
import app.util2.ToastUtils;
import app.util2.UrlUtils;

@SuppressLint("ValidFragment")
public class PresetFragment extends BaseFragment
{    
    /**
     * Holds the most recently shown loading dialog; loadPresets and showEditor both assign it, and
     * their callbacks dismiss whatever it references when they return.
     */
    private Dialog loadingDialog;
    
    /**
     * Replaced by a new LanDeviceSearch on each showEditor call and kept while its check runs.
     */
    private LanDeviceSearch presetRequest;
    
    /**
     * Read back in onCreate from the "device_item" argument that newInstance stores.
     */
    private DeviceItem deviceItem;
    private ListView presetList;
    private ImageView addButton;
    
    /**
     * Result of the last successful load, which may be null or empty; the adapter reads it
     * directly, and event 211 removes items from it in place.
     */
    private List<PresetItem> presets;
    private PresetAdapter adapter;
    
    private View emptyView;
    private ImageView emptyImage;
    
    /**
     * Passes the device through the arguments bundle under "device_item", the same key onCreate
     * reads, rather than through a constructor.
     */
    public static PresetFragment newInstance(DeviceItem deviceItem)
    {
        PresetFragment fragment = new PresetFragment();
        
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }
    
    @Override
    public void onDestroyView()
    {
        // Drops view references when the view goes away; the async callbacks check
        // isFragmentActive before they touch these.
        presetList = null;
        adapter = null;
        
        super.onDestroyView();
    }
    
    @Override
    protected void initViews()
    {
        presetList = findViewById(R.id.preset_list);
        addButton = findViewById(R.id.iv_footer_add);
        emptyView = findViewById(R.id.container_preset_empty);
        emptyImage = findViewById(R.id.empty_image);

        // Shares one listener with every row container; onClick tells them apart by view id.
        addButton.setOnClickListener(clickListener);

        adapter = new PresetAdapter();
        presetList.setAdapter(adapter);

        // Makes the empty-state image height 29/40 of the screen width in integer math, e.g. 1080
        // * 29 / 40 = 783 pixels; the cast requires the image's parent to be a LinearLayout.
        LinearLayout.LayoutParams lp_image = (LinearLayout.LayoutParams) emptyImage.getLayoutParams();
        lp_image.height = DisplayUtil.getScreenWidth(getContext()) * 29 / 40;
        emptyImage.setLayoutParams(lp_image);
    }
    
    @Override
    protected void initData(Bundle savedInstanceState)
    {
        setTitle(R.string.title_devset_preset);
        
        // Starts the first load; event 210 in onEventMessage runs it again.
        loadPresets();
    }
    
    private void loadPresets()
    {
        // Shown before the request and dismissed only in the callback, so it stays up until the
        // server answers.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        
        DeviceApi.getPresetList(deviceItem, new MomentCallbacks.ListResultListener()
        {
            @Override
            public void onResult(int code, List data)
            {
                // Once the fragment is no longer active, the callback returns without touching
                // views, the list or the dialog.
                if (!isFragmentActive())
                {
                    return;
                }
                
                if (null != loadingDialog)
                {
                    loadingDialog.dismiss();
                }
                
                if (ErrorCodes.isSuccess(code))
                {
                    // A successful but null or empty result shows the placeholder; presets is
                    // still assigned, so getCount returns 0 through isListEmpty.
                    if ((null == data) || (data.size() <= 0))
                    {
                        presetList.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        
                        presets = data;
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        presetList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        
                        presets = data;
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // On failure only a toast appears; presets and view visibility keep their
                    // previous state.
                    ToastUtils.showShortToast(ErrorCodes.getErrorMessage(code));
                }
            }
        });
    }
    
    @Override
    protected boolean showsTitleBar()
    {
        return true;
    }
    
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_set_pivot_preset, null);
    }
    
    /**
     * Reached only when isExtendValid fails; it checks whether the device's physical_id is found
     * on the local network before opening the editor with the given mode and preset.
     */
    private void showEditor(final boolean isCreator, final PresetItem presetItem)
    {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        
        presetRequest = new LanDeviceSearch();
        presetRequest.checkDeviceInList(deviceItem.physical_id, new LanDeviceSearch.StatusListener()
        {
            @Override
            public void onStatusChanged(int result, boolean match)
            {
                if (!isFragmentActive())
                {
                    return;
                }
                
                if (null != loadingDialog)
                {
                    loadingDialog.dismiss();
                }
                
                // Either a failed search or no match shows a message dialog and stays on this
                // screen.
                if ((!ErrorCodes.isSuccess(result)) || (!match))
                {
                    DialogUtils.showMessageDialogRes(context, R.string.dlg_devset_povit_preset_not_inlan, R.string.ok, null);
                    return;
                }
                
                // Opens the editor only after a successful search that found the device.
                startFragment(PresetEditFragment.newInstance(deviceItem, isCreator, presetItem));
            }
        });
    }
    
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Handles both the footer add button and each row container, which bindView wires to
            // this same listener.
            int id = v.getId();
            if (R.id.iv_footer_add == id)
            {
                // Both branches use the same test to decide whether the LAN check can be skipped.
                if (deviceItem.isExtendValid(5, true))
                {
                    // Creator mode with no preset starts a new preset.
                    startFragment(PresetEditFragment.newInstance(deviceItem, true, null));
                }
                else
                {
                    showEditor(true, null);
                }
            }
            else if (R.id.item_container == id)
            {
                // bindView sets each row container's tag to the preset for that row, so the
                // clicked preset comes from the view itself.
                PresetItem presetItem = (PresetItem) v.getTag();
                if (deviceItem.isExtendValid(5, true))
                {
                    startFragment(PresetEditFragment.newInstance(deviceItem, false, presetItem));
                }
                else
                {
                    showEditor(false, presetItem);
                }
            }
        }
    };
    
    @Override
    protected void onEventMessage(EventMessage message)
    {
        super.onEventMessage(message);
        
        // 210 reloads the list, 211 drops the given preset from it
        int whatValue = message.what;
        if (210 == whatValue)
        {
            loadPresets();
        }
        else if (211 == whatValue)
        {
            // Removal uses the list's equals-based remove, so the message object must match an
            // element of presets.
            if (null != presets)
            {
                presets.remove(message.obj);
            }
            // Shows the list if any presets remain and the placeholder once the last one is
            // removed.
            if ((null != presets) && (presets.size() > 0))
            {
                presetList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
            else
            {
                presetList.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Reads the fragment's presets field on every call instead of keeping its own copy.
     */
    private class PresetAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // isListEmpty covers both a null and an empty list, so the count is 0 before the first
            // successful load.
            return CommonUtils.isListEmpty(presets) ? 0 : presets.size();
        }
        
        @Override
        public PresetItem getItem(int position)
        {
            // Returns null instead of indexing when there is no list.
            return CommonUtils.isListEmpty(presets) ? null : presets.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // Uses the row position as its id.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycles row views: a new view gets a ViewHolder stored in its tag, and a reused
            // view gets it back from that tag.
            ViewHolder holder = null;
            if (null == convertView)
            {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_pivot_preset_item, null);
                
                holder = new ViewHolder();
                
                holder.itemContainer = convertView.findViewById(R.id.item_container);
                holder.titleView = convertView.findViewById(R.id.tv_item_title);
                holder.deviceNameView = convertView.findViewById(R.id.tv_device_name);
                holder.deviceIconView = convertView.findViewById(R.id.iv_device_icon);
                holder.picView = convertView.findViewById(R.id.iv_view_image);
                holder.presetSwitch = convertView.findViewById(R.id.ls_preset_switch);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binds on every call, including recycled views, so tags and listeners from an earlier
            // row are replaced.
            bindView(holder, getItem(position));
            return convertView;
        }
        
        public void bindView(final ViewHolder holder, final PresetItem presetItem)
        {
            holder.titleView.setText(presetItem.preset_name);
            holder.deviceNameView.setText(presetItem.device_name);
            
            // The switch carries its preset as a tag, and the listener reads the preset from that
            // tag rather than from the bound item.
            holder.presetSwitch.setTag(presetItem);
            // Maps isPreseton() to state 1 and its opposite to 0.
            holder.presetSwitch.setState(presetItem.isPreseton() ? 1 : 0);
            holder.presetSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener()
            {
                @Override
                public void onCheckedChanged(View view, final int script)
                {
                    
                    final PresetItem preset = (PresetItem) view.getTag();
                    final LoadingSwitch switchView = (LoadingSwitch) view;
                    // Shows the switch as loading while the request runs.
                    switchView.setLoading(true);
                    DeviceApi.setPresetOn(deviceItem, preset.preset_name, script, new MomentCallbacks.ResultListener()
                    {
                        @Override
                        public void onResult(int result)
                        {
                            // Clears loading before the active check, so the switch stops loading
                            // even after the fragment has gone.
                            switchView.setLoading(false);
                            if (!isFragmentActive())
                            {
                                return;
                            }

                            if (ErrorCodes.isSuccess(result))
                            {
                                // Keeps the model in step with the server; on failure preset_on
                                // keeps its old value.
                                preset.preset_on = script;
                            }
                            else
                            {
                                ToastUtils.showShortToast(ErrorCodes.getErrorMessage(result));
                            }
                        }
                    });
                }
            });
            
            // Row click goes through clickListener with this preset as its tag, which opens the
            // editor in edit mode.
            holder.itemContainer.setTag(presetItem);
            holder.itemContainer.setOnClickListener(clickListener);
            
            // Sets a local placeholder before loading the remote icon for the preset's
            // device_type, with the token added to the URL.
            holder.deviceIconView.setActualImageResource(R.drawable.dev_icon_access);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(UrlConfig.iconUrlById(presetItem.device_type)), holder.deviceIconView);
            
            // Sets the default background before loading the preset picture from pic_url.
            holder.picView.setActualImageResource(R.drawable.default_bg);
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(presetItem.pic_url), holder.picView);
        }
    }
    
    /**
     * Caches one row's child views, found once when the row is inflated.
     */
    private class ViewHolder
    {
        public View itemContainer = null;
        public TextView titleView = null;
        public TextView deviceNameView = null;
        public SimpleDraweeView deviceIconView = null;
        public SimpleDraweeView picView = null;
        public LoadingSwitch presetSwitch = null;
    }
}
