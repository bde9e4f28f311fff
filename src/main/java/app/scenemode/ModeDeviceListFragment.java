/*
 * Shows the devices of one scene mode with their settings for that mode, lets the user open a
 * device to change them, and can save the whole set to the server. The device list comes in as an
 * argument or, when that is null or empty, from DeviceApi.getDeviceModeList. A fetched list is
 * filtered and ordered on a worker thread and then handed to eventHandler. deviceModeList is the
 * one store that the adapter, the item click, the event update and the save all read. An event
 * carrying a PushAlarmItem updates the matching entry through handleEvent, and a successful save
 * offers to add a schedule.
 */
package app.scenemode;

import com.cydedex.ui.fragment.BaseFragmentActivity;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.DeviceManager;
import account.LoginManager;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;

import app.navigation.EventMessage;

import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

public class ModeDeviceListFragment extends BaseFragment implements View.OnClickListener
{
    /**
     * Holds PushAlarmItem objects and backs DeviceAdapter, so a ListView position indexes it
     * directly. A fetched result is copied into this same object (clear and addAll) on the
     * eventHandler thread, which keeps the adapter's view of it valid.
     */
    private ArrayList deviceModeList;

    /**
     * Created once in initData. eventHandler calls notifyDataSetChanged on it after every change
     * to the list.
     */
    private DeviceAdapter adapter;

    private DeviceManager deviceManager;

    private LoadingBtn saveButton;

    private TextView modeTipView;

    private ListView deviceListView;

    /**
     * Read from the extra_mode_info argument. Its mode_type keys every server call here: fetch,
     * delete, reset and update.
     */
    private ModeInfo modeInfo;

    /**
     * Comes from the extra_show_save_button argument and defaults to false. It only decides
     * whether saveButton is visible.
     */
    private boolean showSaveButton = false;

    /**
     * Holds the most recently shown loading dialog. Each request overwrites it, and each callback
     * dismisses whatever it refers to when the callback runs.
     */
    private Dialog loadingDialog;

    /**
     * Packs the arguments that initData reads back under the same keys. pushAlarmItems may be
     * null, as ModeNameFragment passes it, and that makes the fragment fetch the list from the
     * server.
     */
    public static ModeDeviceListFragment newInstance( ModeInfo info, boolean showSaveButton, ArrayList pushAlarmItems )
    {
        ModeDeviceListFragment deviceListFragment = new ModeDeviceListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable( "extra_mode_info", info );
        bundle.putBoolean( "extra_show_save_button", showSaveButton );
        bundle.putParcelableArrayList( "extra_push_alarm_list", pushAlarmItems );
        deviceListFragment.setArguments( bundle );
        return deviceListFragment;
    }

    @Override
    protected void initData( Bundle savedInstanceState )
    {
        Logger.logDebug();
        // The lines below use modeInfo and the views that initViews sets. So the mode info
        // argument must be present and initViews must already have run.
        modeInfo = parcelableFromArguments( "extra_mode_info" );
        showSaveButton = booleanFromArguments( "extra_show_save_button", false );
        deviceModeList = parcelableArrayListFromArguments( "extra_push_alarm_list" );

        // mode_edit_tip is a format string that takes the raw mode name. The title instead strips
        // HTML markup from the name through Html.fromHtml.
        modeTipView.setText( String.format( getResources().getString( R.string.mode_edit_tip ), modeInfo.mode_name ) );
        saveButton.setVisibility( showSaveButton ? View.VISIBLE : View.GONE );
        setTitle( Html.fromHtml( modeInfo.mode_name ).toString() );

        deviceManager = DeviceManager.getInstance();

        bindListeners();
        // A missing or empty argument list starts a server fetch into a fresh list. The adapter is
        // attached in both branches, and a fetched result shows up later when eventHandler handles
        // message 1.
        if ( deviceModeList == null || deviceModeList.size() == 0 )
        {
            deviceModeList = new ArrayList();
            fetchDeviceList();
            adapter = new DeviceAdapter();
            deviceListView.setAdapter( adapter );
        }
        else
        {
            Logger.logDebugMessage( "mDeviceModeInfoList = " + deviceModeList.size() );
            adapter = new DeviceAdapter();
            deviceListView.setAdapter( adapter );
        }

    }

    private void bindListeners()
    {
        saveButton.setOnClickListener( this );
        deviceListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView parent, View view, int position, long id )
            {
                // The clicked position indexes deviceModeList directly. This matches the adapter,
                // because getItem returns the same element.
                openFragment( ModeDeviceSwitchFragment.newInstance( modeInfo, (PushAlarmItem)deviceModeList.get( position ) ) );
            }
        } );
    }

    private void fetchDeviceList()
    {
        // Shows a loading dialog that deviceListCallback dismisses. The fetch is keyed only by the
        // mode type; the first argument is null.
        loadingDialog = DialogUtils.showDefaultLoadingDialog( activity );
        DeviceApi.getDeviceModeList( null, modeInfo.mode_type, deviceListCallback );
    }

    private void deleteMode()
    {
        loadingDialog = DialogUtils.showDefaultLoadingDialog( activity );
        loadingDialog.setCancelable( true );
        LoginManager.deleteSceneMode( modeInfo.mode_type, new HttpRequestManager.OnHttpResultListener()
        {
            @Override
            public void onHttpResult( int error, JSONObject data )
            {
                loadingDialog.dismiss();
                if ( ErrorCodes.isSuccess( error ) )
                {
                    // On success the mode is removed from the local ModeInfo store. The deleted
                    // mode is then returned to the caller with RESULT_OK under
                    // extra_data_mode_info, and the fragment closes. On failure the fragment stays
                    // open and shows a toast.
                    ModeInfo.delModeInfo( modeInfo.mode_type );
                    Intent intent = new Intent();
                    intent.putExtra( "extra_data_mode_info", (Parcelable)modeInfo );
                    setResult( Activity.RESULT_OK, intent );
                    finishFragment();
                }
                else
                {
                    AppUtils.showShortToastRes( R.string.errcode_100100107 );
                }
            }
        } );
    }

    @Override
    protected void initViews()
    {
        Logger.logDebug();
        modeTipView = findView( R.id.tv_mode_edit_mode );
        deviceListView = findView( R.id.lv_device );
        saveButton = findView( R.id.button_save );
    }

    @Override
    protected boolean isNavigationEnabled()
    {
        return true;
    }

    @Override
    protected View createView( LayoutInflater inflater, ViewGroup container )
    {
        // The layout is inflated with no parent. The base class is handed the returned view.
        return inflater.inflate( R.layout.fragment_scene_mode_all_devs, null );
    }

    @Override
    protected void handleEvent( EventMessage message )
    {
        super.handleEvent( message );
        switch ( message.what )
        {
            case 316:
                // The event object must be a PushAlarmItem. The matching list element is found by
                // physical_id and updated field by field, so the adapter keeps reading the same
                // object.
                PushAlarmItem existInfo = (PushAlarmItem)message.obj;
                // The loop breaks after the first match, so only one element with that physical_id
                // is ever updated.
                for ( Object elemObj : deviceModeList )
                {
                    PushAlarmItem elemItem = (PushAlarmItem)elemObj;
                    if ( existInfo.physical_id.equals( elemItem.physical_id ) )
                    {
                        Logger.logDebugMessage( "Dev name = " + existInfo.device_name + " -- device_on = "
                                                + existInfo.device_on + " -- alarm_push = "
                                                + existInfo.alarm_push );

                        // Owned, active devices take both device_on and alarm_push. Shared or
                        // passive ones take only alarm_push. This mirrors the split onClick uses
                        // when it decides whether to send device_on.
                        if ( elemItem.is_owner == 1 && elemItem.is_passive == 0 )
                        {
                            elemItem.device_on = existInfo.device_on;
                            elemItem.alarm_push = existInfo.alarm_push;
                        }
                        else
                        {
                            elemItem.alarm_push = existInfo.alarm_push;
                        }

                        // light_switch is copied only for device types 14 and 6. onClick sends
                        // light_switch for the same two types.
                        if ( existInfo.device_type == 14
                                || existInfo.device_type == 6 )
                        {
                            elemItem.light_switch = existInfo.light_switch;
                        }
                        elemItem.motion_detection = existInfo.motion_detection;
                        elemItem.use_on = existInfo.use_on;
                        elemItem.share_on = existInfo.share_on;
                        break;
                    }
                }
                // Message 1 is sent whether or not a match was found, so the list is redrawn on
                // the handler's thread.
                Message msg = Message.obtain();
                msg.what = 1;
                eventHandler.sendMessage( msg );
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.button_save:
                // Only button_save is handled. Every item in deviceModeList becomes one JSON
                // object, and they all go to the server in a single update keyed by mode type.
                loadingDialog = DialogUtils.showDefaultLoadingDialog( activity );
                loadingDialog.setCancelable( true );
                JSONArray jsonArray = new JSONArray();
                try
                {
                    for ( int i = 0; i < deviceModeList.size(); i++ )
                    {
                        PushAlarmItem deviceItem = (PushAlarmItem)deviceModeList.get( i );
                        // Items of device type 9 are left out of the request entirely.
                        if ( deviceItem.device_type == 9 )
                        {
                            continue;
                        }

                        JSONObject devJson = new JSONObject();
                        devJson.put( "physical_id", deviceItem.physical_id );
                        devJson.put( "device_type", deviceItem.device_type );

                        // Both branches drop alarm_push values 2 and 3, and only owned, active
                        // items also send device_on. Example: is_owner 1, is_passive 0, alarm_push
                        // 3, device_on 1, use_on -1, motion_detection -1 and device type 7. The
                        // object gets physical_id, device_type, device_on 1 and share_on, and no
                        // alarm_push, use_on, motion_detection or light_switch.
                        if ( deviceItem.is_passive == 1 || deviceItem.is_owner == 0 )
                        {
                            if ( deviceItem.alarm_push != 2 && deviceItem.alarm_push != 3 )
                            {
                                devJson.put( "alarm_push", deviceItem.alarm_push );
                            }
                        }
                        else
                        {
                            if ( deviceItem.alarm_push != 2 && deviceItem.alarm_push != 3 )
                            {
                                devJson.put( "alarm_push", deviceItem.alarm_push );
                            }
                            devJson.put( "device_on", deviceItem.device_on );
                        }

                        // A use_on or motion_detection value of -1 leaves that key out. These
                        // fields and share_on are sent only for owned items, and share_on also
                        // needs is_passive 0.
                        if ( deviceItem.is_owner == 1 && deviceItem.use_on != -1 )
                        {
                            devJson.put( "use_on", deviceItem.use_on );
                        }
                        if ( deviceItem.is_owner == 1 && deviceItem.is_passive == 0 )
                        {
                            devJson.put( "share_on", deviceItem.share_on );
                        }
                        if ( deviceItem.is_owner == 1 && deviceItem.motion_detection != -1 )
                        {
                            devJson.put( "motion_detection", deviceItem.motion_detection );
                        }
                        if ( deviceItem.device_type == 14
                                || deviceItem.device_type == 6 )
                        {
                            devJson.put( "light_switch", deviceItem.light_switch );
                        }
                        jsonArray.put( devJson );
                    }
                }
                catch ( JSONException e )
                {
                    // A JSONException ends the loop early. The objects already added are still
                    // sent by the call below.
                    e.printStackTrace();
                }
                // Mode types 0 and 1 are sent without a name
                String modeName = modeInfo.mode_type == 1 || modeInfo.mode_type == 0 ? null : modeInfo.mode_name;
                // An empty array is sent as null rather than as an empty JSON array. The name
                // argument is the one chosen just above.
                LoginManager.updateSceneMode( modeInfo.mode_type, modeName,
                        jsonArray.length() > 0 ? jsonArray.toString() : null, new HttpRequestManager.OnHttpResultListener()
                        {
                            @Override
                            public void onHttpResult( int error, JSONObject data )
                            {
                                // Dismisses whichever dialog loadingDialog refers to when the
                                // reply arrives.
                                if ( loadingDialog != null )
                                {
                                    loadingDialog.dismiss();
                                }
                                if ( ErrorCodes.isSuccess( error ) )
                                {
                                    // On success the user picks what happens next. The negative
                                    // button goes back, and the positive one opens
                                    // ScheduleAddFragment for this mode type in the same activity.
                                    // On failure only a toast appears and the edits stay in the
                                    // list.
                                    DialogUtils.showAlertDialogResDefault( activity, R.string.create_mode_set_schedule,
                                            R.string.later, R.string.set_now, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick( DialogInterface dialog, int which )
                                                {
                                                    if ( which == DialogInterface.BUTTON_NEGATIVE )
                                                    {
                                                        goBack();
                                                    }
                                                    else if ( which == DialogInterface.BUTTON_POSITIVE )
                                                    {
                                                        ((BaseFragmentActivity) getActivity()).showFragment(
                                                                ScheduleAddFragment.newInstance( modeInfo.mode_type,
                                                                        null ),
                                                                false );
                                                    }
                                                }
                                            } );
                                }
                                else
                                {
                                    AppUtils.showShortToastRes( R.string.operate_failed );
                                }
                            }
                        } );
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.logDebugMessage( "isShowSaveButton = " + showSaveButton );
    }

    /**
     * Message 1 redraws the list, 2 deletes the mode, and 3 calls resetDeviceMode and refetches on
     * success. The no-argument Handler binds to the Looper of the thread that creates the
     * fragment. The worker in deviceListCallback posts here so the adapter is notified on that
     * thread.
     */
    private Handler eventHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            int what = msg.what;
            if ( what == 1 )
            {
                Logger.logDebugMessage( "mDeviceModeInfoList = " + deviceModeList.size() );
                adapter.notifyDataSetChanged();
            }
            else if ( what == 2 )
            {
                deleteMode();
            }
            else if ( what == 3 )
            {
                // A failed reset is silent. A successful one shows a toast and calls
                // fetchDeviceList, which shows a new loading dialog and runs the worker-thread
                // filtering again.
                DeviceApi.resetDeviceMode( modeInfo.mode_type, new MomentCallbacks.ResultListener()
                {
                    @Override
                    public void onResult( int result )
                    {
                        if ( ErrorCodes.isSuccess( result ) )
                        {
                            AppUtils.showShortToastRes( R.string.restore_success );
                            fetchDeviceList();
                        }
                    }
                } );
            }
        }
    };

    /**
     * Receives the server list for fetchDeviceList. The loading dialog is dismissed on every
     * result. The list changes only on a success with non-null data; otherwise the current
     * contents stay.
     */
    private MomentCallbacks.ListListener deviceListCallback = new MomentCallbacks.ListListener()
    {
        @Override
        public void onResult( int result, List data )
        {
            if ( loadingDialog != null )
            {
                loadingDialog.dismiss();
            }
            if ( ErrorCodes.isSuccess( result ) && data != null )
            {
                // Filtering runs on a new thread and touches only local lists and the items
                // themselves. The result goes back through eventHandler, which writes
                // deviceModeList.
                new Thread( new Runnable()
                {
                    @SuppressWarnings( "unchecked" )
                    @Override
                    public void run()
                    {
                        List passiveList = new ArrayList();
                        List homeList = new ArrayList();

                        Logger.logDebugMessage( "data = " + data.size() );
                        // Active devices come first, followed by passive accessories
                        for ( int i = 0; i < data.size(); i++ )
                        {
                            PushAlarmItem item = (PushAlarmItem)data.get( i );
                            // An active item or one of device type 31 joins the first group, and
                            // type 31 is also marked active for later binding, icons and saving.
                            // Owners keep every such item; non-owners lose types 30, 15, 16 and 2.
                            // An is_owner value other than 0 or 1 drops the item. Passive items
                            // lose types 17, 18 and 29. Example: passive type 5, owned active type
                            // 7, shared active type 2 and owned passive type 31 become type 7,
                            // type 31, type 5.
                            if ( item.is_passive == 0 || item.device_type == 31 )
                            {
                                if ( item.device_type == 31 )
                                {
                                    item.is_passive = 0;
                                }

                                if ( item.is_owner == 1 )
                                    homeList.add( item );

                                if ( item.is_owner == 0 )
                                {
                                    if ( item.device_type != 30
                                         && item.device_type != 15
                                         && item.device_type != 16
                                         && item.device_type != 2 )
                                    {
                                        homeList.add( item );
                                    }

                                }
                            }
                            else
                            {
                                if ( item.device_type != 17
                                        && item.device_type != 18
                                        && item.device_type != 29 )
                                {
                                    passiveList.add( item );
                                }
                            }
                        }

                        // Active items keep their server order and come ahead of the passive ones.
                        final List sortedList = new ArrayList( homeList );
                        sortedList.addAll( passiveList );
                        // The list swap is posted before message 1 is sent. Both land on the same
                        // handler queue in that order, so notifyDataSetChanged runs after the new
                        // contents are in place.
                        eventHandler.post( new Runnable()
                        {
                            @SuppressWarnings( "unchecked" )
                            @Override
                            public void run()
                            {
                                // Clearing and refilling keeps the same list object that the
                                // adapter and the click listener read, instead of assigning a new
                                // one to the field.
                                deviceModeList.clear();
                                deviceModeList.addAll( sortedList );
                                Logger.logDebugMessage( "mDeviceModeInfoList = " + deviceModeList.size() );
                            }
                        } );
                        Message msg = Message.obtain();
                        msg.what = 1;
                        eventHandler.sendMessage( msg );
                    }

                } ).start();
            }
        }
    };

    /**
     * Binds deviceModeList to rows. Each row shows a name, an optional shared-by line, five status
     * lines whose visibility depends on ownership, passivity and device type, and an icon.
     */
    private class DeviceAdapter extends BaseAdapter
    {
        /**
         * Every status line has its visibility set on each call. Rows are recycled and would
         * otherwise keep the previous item's state.
         */
        private void bindItem( int i, final DeviceViewHolder holder )
        {
            final PushAlarmItem info = (PushAlarmItem)deviceModeList.get( i );
            if ( info != null )
            {
                holder.nameText.setText( info.device_name );
                // A passive item with a hub_id is looked up by that hub, so its shared-by line
                // comes from the hub's record. Every other item is looked up by its own
                // physical_id.
                String physicalId = info.is_passive == 1 && !TextUtils.isEmpty( info.hub_id ) ? info.hub_id
                        : info.physical_id;
                DeviceManager.getInstance().getDeviceAsync( physicalId, new DeviceManager.DeviceItemCallback()
                {
                    @Override
                    public void onDevice( DeviceItem deviceItem )
                    {
                        // The shared-by line appears only when the device is found and has a
                        // non-empty from_email. That address is formatted into
                        // txt_item_device_mode_from.
                        if ( deviceItem != null && !TextUtils.isEmpty( deviceItem.from_email ) )
                        {
                            holder.sharedBy.setVisibility( View.VISIBLE );
                            String sharedBy = String.format(
                                    getResources().getString( R.string.txt_item_device_mode_from ),
                                    deviceItem.from_email );
                            holder.sharedBy.setText( sharedBy );
                        }
                        else
                        {
                            holder.sharedBy.setVisibility( View.GONE );
                        }
                    }
                } );

                // The camera line needs an owned, active item whose device_on is not -1 and whose
                // device type is outside the nine listed. device_on 1 shows the on text and 0 the
                // off text.
                if ( info.is_owner == 1 && info.device_on != -1 && ( info.device_type != 14
                        && info.device_type != 6
                        && info.device_type != 3
                        && info.device_type != 8
                        && info.device_type != 1
                        && info.device_type != 30
                        && info.device_type != 15
                        && info.device_type != 16
                        && info.device_type != 2 )
                        && info.is_passive == 0 )
                {
                    holder.cameraStatus.setVisibility( View.VISIBLE );
                    if ( info.device_on == 1 )
                    {
                        holder.cameraStatus.setText(
                                getString( R.string.switch_type_camera ) + " " + getString( R.string.status_turn_on ) );
                    }
                    else if ( info.device_on == 0 )
                    {
                        holder.cameraStatus.setText( getString( R.string.switch_type_camera )
                                + " " + getString( R.string.status_turn_off ) );
                    }
                }
                else
                {
                    holder.cameraStatus.setVisibility( View.GONE );
                }

                // The access line needs ownership, a use_on other than -1, and a device type
                // outside 20, 19, 28, 31, 33 and 32. use_on 1 reads on and any other value reads
                // off.
                if ( info.is_owner == 1 && info.use_on != -1
                        && ( info.device_type != 20
                                && info.device_type != 19
                                && info.device_type != 28
                                && info.device_type != 31
                                && info.device_type != 33
                                && info.device_type != 32 ) )
                {
                    if ( info.use_on == 1 )
                    {
                        holder.accessStatus.setText(
                                getString( R.string.switch_type_access ) + " " + getString( R.string.status_turn_on ) );
                    }
                    else
                    {
                        holder.accessStatus.setText( getString( R.string.switch_type_access )
                                + " " + getString( R.string.status_turn_off ) );
                    }
                    holder.accessStatus.setVisibility( View.VISIBLE );
                }
                else
                {
                    holder.accessStatus.setVisibility( View.GONE );
                }

                // Motion detection is shown only for owned items of type 31. As elsewhere, -1
                // means not set.
                if ( info.is_owner == 1 && info.motion_detection != -1
                        && info.device_type == 31 )
                {
                    if ( info.motion_detection == 1 )
                    {
                        holder.motionStatus.setText( getString( R.string.switch_type_motion_detection ) + " "
                                + getString( R.string.status_turn_on ) );
                    }
                    else
                    {
                        holder.motionStatus.setText( getString( R.string.switch_type_motion_detection ) + " "
                                + getString( R.string.status_turn_off ) );
                    }
                    holder.motionStatus.setVisibility( View.VISIBLE );
                }
                else
                {
                    holder.motionStatus.setVisibility( View.GONE );
                }

                // Types 30, 15, 16 and 2 never show a notification line. The fetch filter keeps
                // these types only for owners.
                if ( info.device_type == 30
                        || info.device_type == 15
                        || info.device_type == 16
                        || info.device_type == 2 )
                {
                    holder.notificationStatus.setVisibility( View.GONE );
                }
                // Otherwise alarm_push 1 and 0 show on and off. Any other value, such as 2 or 3,
                // hides the line.
                else if ( info.alarm_push == 1 )
                {
                    holder.notificationStatus.setText( getString( R.string.switch_type_notification ) + " "
                            + getString( R.string.status_turn_on ) );
                    holder.notificationStatus.setVisibility( View.VISIBLE );
                }
                else if ( info.alarm_push == 0 )
                {
                    holder.notificationStatus.setText( getString( R.string.switch_type_notification ) + " "
                            + getString( R.string.status_turn_off ) );
                    holder.notificationStatus.setVisibility( View.VISIBLE );
                }
                else
                {
                    holder.notificationStatus.setText( getString( R.string.status_no_change ) );
                    holder.notificationStatus.setVisibility( View.GONE );
                }

                // The share line is for owned, active items other than type 31. share_on 1 reads
                // on and anything else reads off.
                if ( info.is_owner == 1 && info.is_passive == 0 && ( info.device_type != 31 ) )
                {
                    holder.shareStatus.setVisibility( View.VISIBLE );
                    if ( info.share_on == 1 )
                    {
                        holder.shareStatus.setText( getString( R.string.switch_type_share )
                                + " " + getString( R.string.status_turn_on ) );
                    }
                    else
                    {
                        holder.shareStatus.setText( getString( R.string.switch_type_share )
                                + " " + getString( R.string.status_turn_off ) );
                    }
                }
                else
                {
                    holder.shareStatus.setVisibility( View.GONE );
                }

                // The local drawable is set first as a fallback. A device_model, taken from the
                // item or looked up by physical_id for active items, replaces it with a server
                // icon URL that carries the token. Passive items with no model keep the drawable.
                holder.icon.setActualImageResource( getDeviceIconRes( info ) );

                if ( CommonUtils.isNullOrEmpty( info.device_model ) )
                {
                    if ( info.is_passive == 0 )
                    {
                        deviceManager.getDeviceAsync( info.physical_id, new DeviceManager.DeviceItemCallback()
                        {
                            @Override
                            public void onDevice( DeviceItem device )
                            {
                                if ( device != null )
                                {
                                    ImageLoader.setViewImage( UrlUtils.buildUrlWithToken( UrlConfig.iconUrl( device.device_model ) ),
                                            holder.icon );
                                }
                            }
                        } );
                    }
                }
                else
                {
                    ImageLoader.setViewImage( UrlUtils.buildUrlWithToken( UrlConfig.iconUrl( info.device_model ) ),
                            holder.icon );
                }
            }
        }

        /**
         * Types with their own drawable map straight to it. Any other type falls back on
         * passivity: active items get the generic ipc icon and passive ones get
         * AccessItem.getAccIcon. So a type 31 item marked active by the fetch gets the ipc icon.
         */
        private int getDeviceIconRes( PushAlarmItem item )
        {
            switch ( item.device_type )
            {
                case 1: // NVR
                    return R.drawable.dev_icon_nvr;
                case 2: // DVR
                    return R.drawable.dev_icon_dvr;
                case 3:
                case 8:
                    return R.drawable.dev_icon_bell;
                case 6:
                case 14:
                    return R.drawable.dev_icon_lamp;
                case 7:
                    return R.drawable.dev_icon_pivot;
                case 28:
                case 33:
                    return R.drawable.dev_icon_curtain;
                case 29:
                    return R.drawable.product_icon_lock;
                case 32:
                    return R.drawable.dev_icon_ceiling_lamp;
                default:
                    if ( item.is_passive == 0 )
                    {
                        return R.drawable.dev_icon_ipc;
                    }
                    else
                    {
                        return AccessItem.getAccIcon( item.device_type );
                    }
            }
        }

        @Override
        public int getCount()
        {
            // The size is read live from deviceModeList, so every change to that list must be
            // followed by notifyDataSetChanged on the UI thread.
            return deviceModeList.size();
        }

        @Override
        public Object getItem( int position )
        {
            return deviceModeList.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            // Positions double as ids, so an id does not follow an item across a refetch.
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            DeviceViewHolder holder;
            View view;
            // A row is inflated once, and its child views are cached in a DeviceViewHolder kept as
            // the view's tag. Recycled rows reuse that holder.
            if ( convertView == null )
            {
                view = LayoutInflater
                        .from( activity ).inflate( R.layout.item_scene_mode_device, null );

                holder = new DeviceViewHolder();
                holder.icon = view.findViewById( R.id.iv_device_icon );
                holder.nameText = view.findViewById( R.id.tv_device_name );
                holder.sharedBy = view.findViewById( R.id.tv_shared_by );

                holder.cameraStatus = view.findViewById( R.id.tv_camera_status );
                holder.accessStatus = view.findViewById( R.id.tv_access_status );
                holder.motionStatus = view.findViewById( R.id.tv_motion_detection_status );
                holder.notificationStatus = view.findViewById( R.id.tv_notification_status );
                holder.shareStatus = view.findViewById( R.id.tv_share_status );
                holder.rootLayout = view.findViewById( R.id.ll );
                view.setTag( holder );

            }
            else
            {
                view = convertView;
                holder = (DeviceViewHolder)convertView.getTag();
            }

            // 设置背景
            holder.rootLayout.setBackgroundColor( R.color.white );
            // The first row gets the top-edge background, the last row the bottom-edge one, and
            // the rest the middle one. With a single row, position 0 is checked first, so that row
            // gets only the top background.
            if ( position == 0 )
            {
                holder.rootLayout.setBackgroundResource( R.drawable.bg_home_function_mode_up2 );
            }
            else if ( position == getCount() - 1 )
            {
                holder.rootLayout.setBackgroundResource( R.drawable.bg_home_function_mode_down2 );
            }
            else
            {
                holder.rootLayout.setBackgroundResource( R.drawable.bg_home_function_mode_lr );
            }

            bindItem( position, holder );
            return view;
        }

        /**
         * Caches a row's child views so bindItem can reach them without repeated findViewById
         * calls.
         */
        private class DeviceViewHolder
        {
            /* 情景模式设备图标 */
            SimpleDraweeView icon;

            /* 设备名称 */
            TextView nameText;

            /* 设备分享人相关 */
            TextView sharedBy;

            /* 摄像机状态 */
            TextView cameraStatus;

            /* 传感器状态 */
            TextView accessStatus;

            /* 运动检测 */
            TextView motionStatus;

            /* 通知状态 */
            TextView notificationStatus;

            /* 分享状态 */
            TextView shareStatus;

            /* 根布局 */
            LinearLayout rootLayout;
        }
    }
}
