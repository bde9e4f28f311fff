/*
 * Shows the devices returned by DeviceApi.getPassiveDeviceList for the DeviceItem passed in the
 * arguments, each with its name, icon and whether it triggers the buzzer. The device arrives
 * through newInstance and is read back in onCreate; initView then builds the adapter and starts
 * the load. The callback fills accessItems, which the adapter and click handler read directly by
 * position. Tapping a row opens BuzzerDetailFragment for that device, and an event message with
 * what 7 copies new buzzer settings into the matching rows.
 */
package app.trigger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

/**
 * 触发的设备页面
 */
@SuppressLint("ValidFragment")
public class TriggerDeviceFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private DeviceItem   deviceItem; // 传递过来的设备信息
    /**
     * Filled only by a successful load; the adapter and click handler index into it by position.
     */
    private List         accessItems    = null; // 触发设备
    private Dialog       loadingDialog  = null; // loading
    private ListView     listView; // 列表
    private View         emptyView;   // 无数据提示
    private AccessItemAdapter adapter; // 数据适配器

    /**
     * The device travels in the argument bundle under device_item so onCreate can read it back.
     */
    public static TriggerDeviceFragment newInstance( DeviceItem deviceItem )
    {
        TriggerDeviceFragment fragment = new TriggerDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable( "device_item", deviceItem );
        fragment.setArguments( bundle );

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Requires creation through newInstance; without arguments getArguments() is null and this
        // line throws.
        deviceItem = (DeviceItem) getArguments().getSerializable( "device_item" );
    }

    @Override
    protected void initTitle( Bundle savedInstanceState )
    {
        setTitleText( R.string.txt_settting_trigger_device );
    }

    @Override
    protected boolean isTitleBarEnabled()
    {
        return true;
    }

    @Override
    protected View createContentView( LayoutInflater inflater, ViewGroup container )
    {
        // Inflated without a parent, so layout params declared on the XML root are not applied
        // here.
        return inflater.inflate( R.layout.fragment_buzzer_trigger_devices_list,
                        null );
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
    	// position matches the index in accessItems because the adapter serves that same list.
    	AccessItem item = (AccessItem)accessItems.get(position);
    	startFragment(BuzzerDetailFragment.newInstance(deviceItem, item));
	}

    @Override
    protected void initView()
    {
        listView = (ListView) findView( R.id.lv_trigger_devices_list );
        emptyView = findView( R.id.no_content );

        // Runs after the list view and empty view are found, since initData uses both.
        initData();
    }

    // 取消loading
    private void dismissLoading()
    {
        if( loadingDialog != null && loadingDialog.isShowing() )
        {
            loadingDialog.dismiss();
        }
    }

    // 初始化数据
    private void initData()
    {
        // A fresh list each time, so the adapter shows nothing until the request returns.
        accessItems = new ArrayList<AccessItem>();
        adapter = new AccessItemAdapter( getActivity() );
        listView.setAdapter( adapter );
        listView.setOnItemClickListener(this);
        // The dialog stays up until the callback calls dismissLoading.
        loadingDialog = DialogUtils.showDefaultLoadingDialog( getActivity() );

        DeviceApi.getPassiveDeviceList( deviceItem, new MomentCallbacks.ListResultListener()
        {
            @Override
            public void onResult( int resultCode, List result )
            {
                // A reply that arrives after the fragment is gone is dropped before any view is
                // touched.
                if( !isFragmentAlive() )
                    return;

                dismissLoading();

                if( ErrorCodes.isSuccess( resultCode ) )
                {
                    accessItems.clear();
                    
                    for(AccessItem item : (List<AccessItem>)result){
                    	// Device types 17 and 18 are left out of the list; every other type is
                    	// kept.
                    	int _type = item.device_type;
                    	if(_type != 17 && _type != 18)
                    		accessItems.add(item);
                    }

                    adapter.notifyDataSetChanged();

                    // Only the empty case changes visibility: the list is hidden and the
                    // no-content view shown.
                    if( accessItems != null && accessItems.size() > 0 )
                    {

                    }
                    else
                    {
                        listView.setVisibility( View.GONE );
                        emptyView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    // On failure the list and visibility stay as they were and only a toast shows
                    // the error.
                    AppUtils.showShortToast( ErrorCodes.getErrorMessage( resultCode ) );

                }
            }
        } );
    }

    private class AccessItemAdapter extends BaseAdapter
    {
        private Context mContext;

        public AccessItemAdapter( Context mContext )
        {
            this.mContext = mContext;
        }

        @Override
        public int getCount()
        {
            // Reports 0 while accessItems is null, before initData has run.
            return accessItems != null ? accessItems.size() : 0;
        }

        @Override
        public Object getItem( int position )
        {
            return accessItems.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A row view is inflated only when none is recycled, and its child views are cached in
			// the tag so reuse skips findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(mContext,
						R.layout.item_trigger_device, null);

				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_device_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_device_name);
				holder.triggerContent = (TextView) convertView
						.findViewById(R.id.tv_device_trigger_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AccessItem accessItem = (AccessItem) accessItems.get(position);
			// The local icon for the device type shows first, then ImageLoader loads the model's
			// icon from a URL with a token added.
			holder.icon.setImageResource(AccessItem
					.getAccIcon(accessItem.device_type));
			ImageLoader.setViewImage(
					holder.icon,
					UrlUtils.buildUrlWithToken(UrlConfig
							.iconUrl(accessItem.device_model)));
			holder.name.setText(accessItem.device_name);
			// buzzer_trigger 0 shows the no-buzzer text; any other value shows the buzzer text.
			holder.triggerContent.setText(accessItem.buzzer_trigger == 0 ? 
					R.string.txt_do_not_buzzer : R.string.txt_do_buzzer);
			return convertView;
		}

    }

    private class ViewHolder
    {
        ImageView icon;
        TextView  name;
		TextView triggerContent;
    }

    @Override
    protected void onMessage( EventMessage msg )
    {
        // Message 7 carries an AccessItem; every row with the same physical_id gets its
        // buzzer_trigger and mode_buzzer copied over.
        if( msg.what == 7 )
        {
            // Ignored when the list was never created.
            if( accessItems == null )
                return;

            AccessItem dataInfo = (AccessItem) msg.obj;
            for( int i = 0; i < accessItems.size(); i++ )
            {
                // dataInfo.physical_id must be non-null, because equals is called on it.
                if( dataInfo.physical_id.equals( ((AccessItem) accessItems.get( i )).physical_id ) )
                {
                	((AccessItem) accessItems.get( i )).buzzer_trigger = dataInfo.buzzer_trigger;
                	((AccessItem) accessItems.get( i )).mode_buzzer = dataInfo.mode_buzzer;
                    // Refreshes inside the loop, once for each matching row.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
