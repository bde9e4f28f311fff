/*
 * Drives the home screen: a cover image shrinks from full-screen welcome height to a 16:9 header,
 * and then a ViewPager pages through rooms, devices or a single control view. initData reads the
 * scene and display modes from UserProfile, builds adapters and calls loadDatas, whose results
 * come back through mOnDataChangeListener. That listener swaps in a new adapter, drops the other
 * modes' lists and picks the page from the skipToLastRoom, isKeepCurrentPage and isTheFirstTime
 * flags. refreshDevices refreshes devices and rooms in parallel and reloads once both have
 * answered. Background changes go from the background sheet or gallery and camera results to
 * BgMgr.saveBg and bgCommonListener, which repaints through HomeDeviceBgController once the start
 * animation has ended. Preference changes, event-bus messages, pull-to-refresh and a timer that
 * runs while the fragment is resumed also trigger reloads.
 */
package com.cydedex.ui.homedevice;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.CrashHandler;
import com.cydedex.R;
import com.cydedex.data.BgItem;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.ImageItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.RoomItem;
import com.cydedex.data.SceneMode;
import com.cydedex.data.newdata.DatasFractory;
import com.cydedex.data.newdata.mode.ControlModeInfo;
import com.cydedex.data.newdata.mode.DeviceModeInfo;
import com.cydedex.data.newdata.mode.RoomModeInfo;
import com.cydedex.database.FriendTable;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMsg;
import com.cydedex.manager.BgMgr;
import com.cydedex.manager.DeviceMgr;
import com.cydedex.manager.ImageMgr;
import com.cydedex.manager.RoomMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.support.helper.Profile;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.AnimationUtil;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.FileUtils;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.IntervalTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.GridImgView;
import com.cydedex.support.widget.actionsheet.ModeActionSheet;
import com.cydedex.support.widget.actionsheet.ModeBgActionSheet;
import com.cydedex.support.widget.newdevicelist.DeviceModeView;
import com.cydedex.support.widget.newdevicelist.ModeView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshScrollView;
import com.cydedex.support.widget.viewpagerindicator.TitlePageIndicator;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.ShareDeviceActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import app.device.preset.PresetFragment;
import com.cydedex.ui.homedevice.introduce.FunctionIntroduceActivity;
import com.cydedex.ui.homedevice.viewpager.ControlViewPagerAdapter;
import com.cydedex.ui.homedevice.viewpager.DeviceViewPagerAdapter;
import com.cydedex.ui.homedevice.viewpager.RoomViewPagerAdapter;
import com.cydedex.ui.room.CreateRoomActivity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for the cover, mosaic grid, both mode views and the room-add button, but
 * those listeners are attached only when the start animation ends. Its preference listener is
 * registered in onCreate and removed in onDestroy.
 */
public class NewHomeDeviceFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    public interface OnLoadCompleteListener
    {
        void onComplete(boolean isSuccess);
    }

    //背景,摄像机图片
    private View mFlContainerWelcomBack;
    /**
     * Fades and hides together with the welcome container during the start animation.
     */
    private View mTvCopyright;
    /**
     * Empty-state view, made visible when device or control data has no entries.
     */
    private View mRlDeviceEmpty;
    /**
     * Cover image whose height the start animation shrinks from mHeight to image_height; after the
     * animation a tap on it opens the background sheet.
     */
    private ImageView mIvCover;
    //场景模式
    private ModeView mSceneModeView;
    //房间/设备/常用/切换模式
    private DeviceModeView mDisplayModeView;
    //添加房间图片
    private View mIvRoomAdd;
    //区域1的半透图片控制
    private View mRlContainerAlpha;

    /**
     * Screen height minus image_height: the cover's starting height and the upper clamp in
     * animateApply.
     */
    private int mHeight;
    /**
     * Kept so that animationStart does not start a second run while one is still running.
     */
    private ObjectAnimator mAnimator;
    private View mRoot;
    private View mAlarmContainer;

    private TextView mAlarmContent;
    private ImageMgr mImageMgr;

    //mosaic
    private GridImgView mGridImgView;
    private PullToRefreshScrollView mRefreshView;

    private static final int REQCODE_SELECT_GALLERY = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * 16:9 header height from ScreenUtil: the cover's final height and the lower clamp in
     * animateApply.
     */
    private int image_height;
    /**
     * Holds only the most recently shown loading dialog; each new show overwrites it, and
     * closeLoadingDialog or the background listeners dismiss whichever dialog it points to.
     */
    private Dialog mShowLoadingDlg;

    /**
     * Interval passed to IntervalTimer.addTimer in onResume for the periodic image and scene-mode
     * refresh.
     */
    private static final long REFRESH_DEV_IMG_IN_BACKGROUND_TIME = 30 * 1000;
    private ViewPager mViewpager = null;
    private TitlePageIndicator mIndicator = null;
    /**
     * Only the list for the current display mode is kept; each data callback clears and nulls the
     * other two.
     */
    private List<RoomModeInfo> mRoomDatas = null;
    private List<DeviceModeInfo> mDeviceDatas = null;
    private ControlModeInfo mControlModeInfo = null;
    private RoomViewPagerAdapter mRoomViewPagerAdapter;
    private DeviceViewPagerAdapter mDeviceViewPagerAdapter;
    private ControlViewPagerAdapter mControlViewPagerAdapter;
    /**
     * Set by addNewRoom and consumed by the next room data load, which then jumps to the last room
     * page.
     */
    private boolean skipToLastRoom = false;
    /**
     * Asks the next data load to stay on mCurrentPager instead of resetting to page 0; each data
     * callback clears it when it uses it.
     */
    private boolean isKeepCurrentPage = false;
    /**
     * Lets the first device or control load jump to mCurrentPager once; room loads do not read it.
     */
    private boolean isTheFirstTime = true;
    /**
     * Background updates are skipped until the start animation ends; the end listener then sets
     * this and applies the background for mCurrentPager.
     */
    private boolean isAnimationEnd = false;
    /**
     * Last selected page index, restored on reloads that keep the current page and adjusted by
     * removeRoom.
     */
    private int mCurrentPager = 0;
    private int mDisplayMode = DeviceModeView.DEVICE_MODE_DEVICE;//1:device  0:room  2:control
    /**
     * Last scene mode read from UserProfile under key_scene_mode, used as the selected item in the
     * scene sheet.
     */
    private int mSceneMode;

    /**
     * Runs from initViewsAndEvents after all views are bound. On the first call the three data
     * fields are still null, so the adapters start from null data and are replaced when the data
     * callbacks arrive.
     */
    private void initData()
    {
        // Scene mode defaults to 0 and display mode to device mode when nothing has been stored
        // yet.
        mSceneMode = UserProfile.readInt("key_scene_mode", 0);
        mSceneModeView.setMode(mSceneMode);
        mDisplayMode = UserProfile.readInt("key_display_mode", DeviceModeView.DEVICE_MODE_DEVICE);
        mDisplayModeView.setMode(mDisplayMode);

        mRoomViewPagerAdapter = new RoomViewPagerAdapter(mContext, mRoomDatas);
        mDeviceViewPagerAdapter = new DeviceViewPagerAdapter(mContext, mDeviceDatas);
        mControlViewPagerAdapter = new ControlViewPagerAdapter(mContext, mControlModeInfo);
        // Installs the adapter for the stored mode; any value other than device or room falls
        // through to the control adapter.
        if (mDisplayMode == DeviceModeView.DEVICE_MODE_DEVICE)
            mViewpager.setAdapter(mDeviceViewPagerAdapter);
        else if (mDisplayMode == DeviceModeView.DEVICE_MODE_ROOM)
            mViewpager.setAdapter(mRoomViewPagerAdapter);
        else
            mViewpager.setAdapter(mControlViewPagerAdapter);
        mIndicator.setViewPager(mViewpager);
        // Page changes update mCurrentPager and the background through
        // mSimpleOnPageChangeListener.
        mViewpager.addOnPageChangeListener(mSimpleOnPageChangeListener);
        // mBgController is created only here, so bgCommonListener, setDisplayModeBackground and
        // event code 1 depend on initData having run.
        mBgController = new HomeDeviceBgController(mGridImgView, mIvCover, this);
        // Loads the local data first; refreshDevices then calls loadDatas again once both the
        // device and the room refresh have answered with success.
        loadDatas(mDisplayMode);
        refreshDevices();

    }

    private BgMgr bgMgr;
    private OnLoadCompleteListener mOnLoadCompleteListener;
    private HomeDeviceBgController mBgController;
    private DeviceMgr mDeviceMgr;
    private RoomMgr mRoomMgr;
    private DatasFractory mDatasFractory;
    private ImageLoader mImageLoader;

    /**
     * Together with mHasRefreshRooms, these flags let whichever refresh callback answers second
     * finish pull-to-refresh and reload the data.
     */
    private boolean mHasRefreshDevices;
    private boolean mHasRefreshRooms;

    /**
     * Request code handed to AddDeviceActivity.launch; its result is routed to doDeviceAddResult
     * from onActivityResult.
     */
    public static final int REQUEST_DEVICE_ADD = 5;

    /**
     * Non-null while the matching sheet is shown; both listeners null it on dismiss or item click,
     * and isShowModeActionSheet and isShowModeBgSheet report it.
     */
    public ModeActionSheet modeActionSheet = null;
    public ModeBgActionSheet modeBgActionSheet = null;
    /**
     * File Uri handed to the camera as EXTRA_OUTPUT; it is nulled after every background save, so
     * a camera result with no pending capture is ignored.
     */
    private Uri cameraPhotoUri;

    /**
     * 当Viewpager上的页面滑动时，给下面的头像换背景
     */
    ViewPager.SimpleOnPageChangeListener mSimpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            // The data callbacks also call onPageSelected directly after setCurrentItem, so every
            // reload updates mCurrentPager and the background even when the page index stays the
            // same.
            mCurrentPager = position;
            setDisplayModeBackground(position);
        }
    };

    /**
     * Shared by both mode sheets: sheetType 0 is the scene sheet and 1 the display-mode sheet, as
     * built in onClick.
     */
    private ModeActionSheet.ModeActionSheetListener modeActionSheetListener = new ModeActionSheet.ModeActionSheetListener()
    {
        @Override
        public void onDismiss(ModeActionSheet actionSheet, boolean isCancel)
        {
            // Shows the mode views again that onClick hid before opening the sheet.
            actionSheet.dismiss();
            modeActionSheet = null;
            mSceneModeView.setVisibility(View.VISIBLE);
            mDisplayModeView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onItemClick(ModeActionSheet actionSheet, int sheetType, int index)
        {
            actionSheet.dismiss();
            modeActionSheet = null;
            // Scene choices are only sent to the server through setSceneMode; mSceneMode changes
            // when key_scene_mode changes or the timer polls the mode.
            if (sheetType == 0)
                setSceneMode(index);
            else if (sheetType == 1)
            {
                // Switching the display mode resets to page 0 and passes the chosen index to
                // loadDatas as the mode; the data callback closes this loading dialog.
                mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                isKeepCurrentPage = false;
                mCurrentPager = 0;
                loadDatas(index);
            }
            mSceneModeView.setVisibility(View.VISIBLE);
            mDisplayModeView.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Item indexes: 0 saves a device background, 1 the default one, 2 opens the gallery picker and
     * 3 starts the camera. Choices 2 and 3 finish in onActivityResult.
     */
    private ModeBgActionSheet.ModeBgActionSheetListener modeBgActionSheetListener = new ModeBgActionSheet.ModeBgActionSheetListener()
    {

        @Override
        public void onDismiss(ModeBgActionSheet actionSheet, boolean isCancel)
        {
            actionSheet.dismiss();
            modeBgActionSheet = null;
            // Dismisses any loading dialog still referenced, for example one left by an earlier
            // step.
            if (mShowLoadingDlg != null)
                mShowLoadingDlg.dismiss();
        }

        @Override
        public void onItemClick(ModeBgActionSheet actionSheet, int index)
        {
            actionSheet.dismiss();
            modeBgActionSheet = null;
            switch (index)
            {
                case 0:
                    mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                    // The saved result arrives in bgCommonListener, which repaints the current
                    // page and closes this dialog.
                    bgMgr.saveBg(getBgItem(BgItem.TYPE_BG_DEVICE, null), bgCommonListener);
                    break;
                case 1:
                    mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                    bgMgr.saveBg(getBgItem(BgItem.TYPE_BG_DEFAULT, null), bgCommonListener);
                    break;
                case 2:
                    // The picker is limited to one photo with no camera; onActivityResult reads
                    // the chosen path from the "result" extra under REQCODE_SELECT_GALLERY.
                    PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
                    intent.setPhotoCount(1);
                    intent.setShowCamera(false);
                    startActivityForResult(intent, REQCODE_SELECT_GALLERY);
                    break;
                case 3:
                    // createBgName is called with true here and with false in onActivityResult,
                    // where its result becomes bg_path; both calls use the current display mode
                    // and getTargetId.
                    File outputImage = new File(FileUtils.createBgName(mDisplayMode, getTargetId(), true));
                    try
                    {
                        // Any old file is deleted and an empty one created for the camera to write
                        // into; an IOException is only printed, and the capture still starts.
                        if (outputImage.exists())
                        {
                            outputImage.delete();
                        }
                        outputImage.createNewFile();
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    // The Uri is kept in a field because onActivityResult needs its path after the
                    // camera returns.
                    cameraPhotoUri = Uri.fromFile(outputImage);
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                    startActivityForResult(captureIntent, REQUEST_CAMERA);
                    break;
            }
        }
    };

    /**
     * The result flag and item are not read: the current page's background is repainted and the
     * loading dialog closed after every save.
     */
    private BgMgr.OnCommonListener bgCommonListener = new BgMgr.OnCommonListener()
    {

        @Override
        public void onResult(boolean result, BgItem item)
        {
            switch (mDisplayMode)
            {
                case DeviceModeView.DEVICE_MODE_ROOM:
                    // Before the start animation ends nothing is repainted; the animation end
                    // listener applies the background instead.
                    if (isAnimationEnd)
                        mBgController.setRoomBackground(mRoomDatas.get(mViewpager.getCurrentItem()).type);
                    break;
                case DeviceModeView.DEVICE_MODE_DEVICE:
                    if (isAnimationEnd)
                        mBgController.setDeviceBackground(mDeviceDatas.get(mViewpager.getCurrentItem()));
                    break;
                case DeviceModeView.DEVICE_MODE_CONTROL:
                    if (isAnimationEnd)
                        mBgController.setControlBackground();
                    break;
                default:
                    break;
            }
            if (mShowLoadingDlg != null)
                mShowLoadingDlg.dismiss();
            // Clearing the Uri makes a later REQUEST_CAMERA result without a fresh capture break
            // out early.
            cameraPhotoUri = null;
        }
    };

    /**
     * Sets mContext, caches the device, room and image managers and registers the preference
     * listener that onDestroy removes again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the add-device menu item.
        setHasOptionsMenu(true);
        mContext = getActivity();
        mDeviceMgr = DeviceMgr.getCurrInstance();
        mRoomMgr = RoomMgr.getCurrInstance();
        mImageMgr = ImageMgr.getCurrInstance();

        // Registration happens only when both the profile preferences and their SharedPreferences
        // exist; otherwise preference-driven updates never arrive.
        if (UserProfile.getPreferences() != null)
        {
            SharedPreferences sp = UserProfile.getPreferences().getSharedPreference();
            if (sp != null)
                sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without a parent; mRoot is kept so initViewsAndEvents can find the child views.
        mRoot = inflater.inflate(R.layout.layout_newdevicelist, null);
        return mRoot;
    }

    /**
     * Binds views, sizes the welcome container and cover, runs initData, then starts the shrink
     * animation after a 1000 ms delay.
     */
    @Override
    protected void initViewsAndEvents()
    {
        getActivity().setTitle(R.string.title_home);

        bgMgr = BgMgr.getCurrInstance();
        mImageLoader = new ImageLoader();

        mRefreshView = mRoot.findViewById(R.id.refresh_view);
        mRefreshView.setOnRefreshListener(mRefreshListner);

        mFlContainerWelcomBack = mRoot.findViewById(R.id.fl_container_welcome_back);
        mTvCopyright = mRoot.findViewById(R.id.tv_copyright);
        ViewGroup.LayoutParams flp = mFlContainerWelcomBack.getLayoutParams();
        // The welcome container spans the full screen height so it covers everything until it
        // fades out.
        flp.height = ScreenUtil.getScreenHeight(getContext());
        mFlContainerWelcomBack.setLayoutParams(flp);

        mRlDeviceEmpty = mRoot.findViewById(R.id.rl_device_empty);
        mIvCover = mRoot.findViewById(R.id.iv_start_up);
        mSceneModeView = mRoot.findViewById(R.id.scene_mode);
        mDisplayModeView = mRoot.findViewById(R.id.display_mode);
        mIvRoomAdd = mRoot.findViewById(R.id.iv_room_add);
        mRlContainerAlpha = mRoot.findViewById(R.id.rl_container_alpha);

        ViewGroup.LayoutParams layoutParams = mIvCover.getLayoutParams();
        // With a screen height of 1920 and image_height 608, mHeight is 1312, so the cover starts
        // at 1312 and shrinks to 608.
        image_height = ScreenUtil.getHeight16r9(getContext());
        mHeight = ScreenUtil.getScreenHeight(getContext()) - image_height;
        layoutParams.height = mHeight;
        mIvCover.setLayoutParams(layoutParams);

        mAlarmContainer = mRoot.findViewById(R.id.device_alarm_container);
        mAlarmContent = mRoot.findViewById(R.id.device_alarm_content);
        // The alarm banner is clickable at once; the other click listeners wait for the animation
        // to end.
        mAlarmContainer.setOnClickListener(this);

        mGridImgView = mRoot.findViewById(R.id.gridview_snap);

        mViewpager = mRoot.findViewById(R.id.viewpager);
        mIndicator = mRoot.findViewById(R.id.indicator);
        mIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        initData();
        // Posted on the pager's handler so the animation starts one second after the views are set
        // up.
        mViewpager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                animationStart();
            }
        }, 1000);
    }


    /**
     * @param type 返回参数类型,这里设备是device或者是room
     */

    private void loadDatas(int type)
    {
        // The factory is created once and reused for every later load.
        if (mDatasFractory == null)
        {
            mDatasFractory = new DatasFractory();
        }
        // Results come back through one of the three callbacks of mOnDataChangeListener, and each
        // callback sets mDisplayMode, so the displayed mode follows the data that arrives.
        mDatasFractory.createDatas(type, mOnDataChangeListener);
    }

    /**
     * In each callback a non-empty id makes the fragment open the share dialog for that device id
     * through showShareDlg.
     */
    public interface OnDataChangeListener
    {
        void onRoomDataChange(List<RoomModeInfo> roomModeInfoList, String id);

        void onDeviceDataChange(List<DeviceModeInfo> deviceModeInfoList, String id);

        void onControlDataChange(ControlModeInfo controlModeInfo, String id);
    }

    /**
     * Both flags are reset, then devices and rooms are refreshed in parallel. Example: devices
     * answer first, so only mHasRefreshDevices is true and nothing else happens; when rooms
     * answer, both are true, pull-to-refresh ends, and the success check uses the room result.
     */
    private void refreshDevices()
    {
        mHasRefreshDevices = false;
        mHasRefreshRooms = false;
        //Refresh devices
        mDeviceMgr.refreshDevices(new DeviceMgr.OnRefreshDevicesListener()
        {
            @Override
            public void onResult(int result, boolean isChanged, List<DeviceItem> lst)
            {
                mHasRefreshDevices = true;

                // In the callback that answers first this test fails because the other flag is
                // still false.
                if (mHasRefreshDevices && mHasRefreshRooms)
                {
                    mRefreshView.onRefreshComplete();
                    if (NetUtil.IsSuccess(result))
                    {
                        loadDatas(mDisplayMode);
                    }
                }
            }
        });
        //Refresh rooms
        mRoomMgr.refreshRooms(0, new RoomMgr.OnRefreshRoomsListener()
        {
            @Override
            public void onResult(int result, boolean isChanged, List<RoomItem> lst)
            {
                mHasRefreshRooms = true;

                if (mHasRefreshDevices && mHasRefreshRooms)
                {
                    mRefreshView.onRefreshComplete();
                    if (NetUtil.IsSuccess(result))
                    {
                        loadDatas(mDisplayMode);
                    }
                }
            }
        });
    }

    /**
     * Waits 2000 ms before looking up the device by id; the dialog is skipped when the device or
     * the friend table is unavailable.
     */
    private void showShareDlg(final String shareDeviceId)
    {
        mViewpager.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                FriendTable friendTable = null;
                // Any exception from getCurrInstance is swallowed, which leaves friendTable null
                // and suppresses the dialog.
                try
                {
                    friendTable = FriendTable.getCurrInstance();
                } catch (Exception e)
                {
                }

                final DeviceItem item = DeviceMgr.getInstanceDevice(shareDeviceId);
                // The two button listeners send operate codes 3 and 4 to shareOperate.
                if (item != null && friendTable != null)
                    DlgHelper.showShareDeviceDlg(mContext, item, friendTable, mImageLoader, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            shareOperate(item, 3);
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            shareOperate(item, 4);
                        }
                    });
            }
        }, 2000);
    }


    /**
     * Shows a loading dialog, sends the operation through DeviceMgr, then closes the dialog and
     * shows a success or failure toast.
     */
    protected void shareOperate(final DeviceItem item, final int operate)
    {
        mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
        mDeviceMgr.shareOperate(item, operate, new HttpResult.OnCommonListener()
        {
            @Override
            public void onResult(int result)
            {
                closeLoadingDialog();
                // Devices and rooms are refreshed whatever the result, so the lists reflect the
                // server state either way.
                refreshDevices();
                Logger.d("shareoperate=" + result);
                if (NetUtil.IsSuccess(result))
                {
                    UIHelper.showToast(mContext, R.string.errcode_100100074);
                } else
                {
                    UIHelper.showToast(mContext, R.string.errcode_100100107);
                }
            }
        });
    }


    /**
     * The reference is kept after dismissal, so calling this again only dismisses the same dialog
     * again.
     */
    private void closeLoadingDialog()
    {
        if (mShowLoadingDlg != null)
            mShowLoadingDlg.dismiss();
    }


    /**
     * Animates the cover height through a custom Property whose setter calls animateApply; its
     * getter returns null, which works here because start and end values are given explicitly.
     */
    private void animationStart()
    {
        if (mAnimator == null || !mAnimator.isRunning())
        {
            // Starts from the cover's current height, so a partly shrunk cover finishes in a
            // shorter time.
            ViewGroup.LayoutParams params = mIvCover.getLayoutParams();
            mAnimator = ObjectAnimator.ofObject(mIvCover,
                    new Property<ImageView, Integer>(Integer.class, "imageview")
                    {
                        @Override
                        public Integer get(ImageView object)
                        {
                            return null;
                        }

                        @Override
                        public void set(ImageView object, Integer value)
                        {
                            animateApply(object, value);
                        }
                    }, new TypeEvaluator<Integer>()
                    {
                        @Override
                        public Integer evaluate(float fraction, Integer startValue, Integer endValue)
                        {
                            // Rounds to the nearest pixel: start 1312, end 608 and fraction 0.25
                            // give 1312 - 176 + 0.5 = 1136.5, truncated to 1136.
                            return (int) (startValue + (endValue - startValue) * fraction + 0.5f);
                        }
                    }, params.height, image_height);
            // Duration scales with the distance left: starting at mHeight takes 1000 ms; starting
            // at 960 with mHeight 1312 and image_height 608 gives 352 / 704 × 1000 = 500 ms.
            mAnimator.setDuration((long) (1000 * ((params.height - image_height) * 1.0f / (mHeight - image_height))));
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {

                    // The cover height drives a two-part cross-fade around the midpoint midHeight. Above
                    // midHeight, the welcome view fades from 1 at mHeight to 0 at midHeight. Below midHeight, the page
                    // content fades from 0 at midHeight to 1 at image_height. Example: mHeight 1312,
                    // image_height 608 → midHeight 960; value 1136 gives welcomeAlpha 0.5, value 784 gives
                    // contentAlpha 0.5.
                    int value = (Integer) animation.getAnimatedValue();
                    float welcomeAlpha = 0,contentAlpha = 0;
                    int midHeight = (image_height + mHeight) / 2;
                    // Exactly at midHeight this branch gives welcomeAlpha 0 while contentAlpha
                    // stays 0, so both layers are invisible at the midpoint.
                    if(value >= (image_height + mHeight) / 2)
                    {
                        welcomeAlpha  = (value  * 1.0f - midHeight) / (mHeight - midHeight);
                    }else
                    {
                        contentAlpha  = (midHeight  - value * 1.0f) / (midHeight - image_height);
                    }

                    mFlContainerWelcomBack.setAlpha(welcomeAlpha);
                    mTvCopyright.setAlpha(welcomeAlpha);
                    // The visibility check makes the switch to GONE happen once; nothing in this
                    // class shows the welcome views again.
                    if(welcomeAlpha == 0 && mFlContainerWelcomBack.getVisibility()!= View.GONE){
                        mFlContainerWelcomBack.setVisibility(View.GONE);
                        mTvCopyright.setVisibility(View.GONE);
                    }


                    // Header, pager and both mode views share one alpha so the page content
                    // appears together.
                    mRlContainerAlpha.setAlpha(contentAlpha);
                    mViewpager.setAlpha(contentAlpha);
                    mSceneModeView.setAlpha(contentAlpha);
                    mDisplayModeView.setAlpha(contentAlpha);
                }
            });
            mAnimator.addListener(new AnimationUtil.SimpleAnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    // Set before setDisplayModeBackground, since that method only repaints when
                    // the flag is true.
                    isAnimationEnd = true;
                    setDisplayModeBackground(mCurrentPager);

                    // The host is cast to MainActivity, and its top and bottom bars slide in only
                    // if they are not yet visible; with no activity attached the app is restarted
                    // through CrashHandler.
                    if (getActivity() != null)
                    {
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity.mFlContainerTop.getVisibility() != View.VISIBLE)
                            AnimationUtil.startAnimation(0, mContext.getResources().getDimensionPixelSize(R.dimen.action_bar_height), mainActivity.mFlContainerTop);
                        if (mainActivity.mFlContainerBottom.getVisibility() != View.VISIBLE)
                            AnimationUtil.startAnimation(0, mContext.getResources().getDimensionPixelSize(R.dimen.fl_container_bottom_height), mainActivity.mFlContainerBottom);
                    } else
                        CrashHandler.restartApp();

                    // Click listeners are attached only now, so taps during the intro animation do
                    // nothing.
                    mIvCover.setOnClickListener(NewHomeDeviceFragment.this);
                    mGridImgView.setOnClickListener(NewHomeDeviceFragment.this);

                    mSceneModeView.setOnClickListener(NewHomeDeviceFragment.this);
                    mDisplayModeView.setOnClickListener(NewHomeDeviceFragment.this);
                    mIvRoomAdd.setOnClickListener(NewHomeDeviceFragment.this);

                    setAlarmContent();

                    /**
                     * show the introduction message at the first time.
                     */
                    if (getResources().getBoolean(R.bool.show_introduction_of_device_fragment_page)
                            && Profile.readBool("key_first_time_goto_device_fragment", true))
                    {
                        // The introduction opens only when the resource flag is true and the
                        // stored key_first_time_goto_device_fragment flag is still true (its
                        // default).
                        mContext.startActivity(new Intent(mContext, FunctionIntroduceActivity.class));
                    }
                }
            });

            mAnimator.start();
        }
    }

    /**
     * Clamps the height to the range image_height..mHeight and sets the scale type and drawable
     * bounds to match. The drawable must be non-null with a non-zero intrinsic height, or the
     * ratio cannot be computed.
     */
    private void animateApply(ImageView imageview, Integer value)
    {
        ViewGroup.LayoutParams params = imageview.getLayoutParams();
        Drawable d = imageview.getDrawable();
        float ratio = ((float) d.getIntrinsicWidth() / d.getIntrinsicHeight());
        params.height = value;
        // Above mHeight the height is clamped and the drawable keeps its intrinsic bounds under
        // CENTER_CROP.
        if (params.height > mHeight)
        {
            params.height = mHeight;
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        } else if (params.height < image_height)
        {
            // Below the header height the image is stretched with FIT_XY to the view's current
            // size.
            imageview.setScaleType(ImageView.ScaleType.FIT_XY);
            params.height = image_height;
            d.setBounds(0, 0, imageview.getWidth(), imageview.getHeight());
        } else
        {
            imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Between the limits the width follows the aspect ratio: a 1080×1920 drawable (ratio
            // 0.5625) at height 960 gets bounds 540 wide.
            d.setBounds(0, 0, (int) (params.height * ratio + 0.5f), params.height);
        }
        imageview.setLayoutParams(params);
    }


    /**
     * Dispatches on the clicked view id to the mode sheets, room creation, event list or
     * background sheet.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.scene_mode)//弹窗场景切换
        {
            // The view's window position is passed to the sheet through setLocations.
            int locations[] = new int[2];
            mSceneModeView.getLocationInWindow(locations);
            // The scene view is hidden only once the first-time guide flag is false; the
            // display-mode view is always hidden, and both come back through
            // modeActionSheetListener.
            if (!Profile.readBool("key_first_time_to_show_guide_scene_mode", true))
            {
                mSceneModeView.setVisibility(View.GONE);
            }
            modeActionSheet = ModeActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setSheetType(0).setCurrentSelectItem(mSceneMode).setLocations(locations)
                    .setListener(modeActionSheetListener).show();
        } else if (v.getId() == R.id.display_mode)
        {
            mDisplayModeView.setVisibility(View.GONE);
            int locations[] = new int[2];
            mDisplayModeView.getLocationInWindow(locations);
            modeActionSheet = ModeActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setSheetType(1).setCurrentSelectItem(mDisplayMode).setLocations(locations)
                    .setListener(modeActionSheetListener).show();

        } else if (v.getId() == R.id.iv_room_add)
        {
            CreateRoomActivity.startAction(getContext());
        } else if (v.getId() == R.id.device_alarm_container)
        {
            // Opens the event list in MainActivity and cancels the notifications with ids 2 and 1;
            // any exception from the cancel calls is printed and ignored.
            if (getActivity() != null)
            {
                ((MainActivity) getActivity()).openEventList();

                try
                {
                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(2);
                    notificationManager.cancel(1);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.iv_start_up || v.getId() == R.id.gridview_snap)
        {
            // Cover image and mosaic grid both open the background sheet.
            showBgActionSheet();
        }
    }

    /**
     * Opens the background sheet only when the current mode has something to apply it to, which
     * also keeps getTargetId inside the current data list when a sheet item is chosen.
     */
    private void showBgActionSheet()
    {

        boolean isShowActionSheet = false;
        DeviceItem deviceItem = null;
        switch (mDisplayMode)
        {
            case DeviceModeView.DEVICE_MODE_ROOM:
                isShowActionSheet = mRoomDatas != null && !mRoomDatas.isEmpty();
                break;
            case DeviceModeView.DEVICE_MODE_DEVICE:
                // In device mode the current page's device must also still exist in DeviceMgr;
                // that item is passed to the sheet builder.
                if (mDeviceDatas != null && mDeviceDatas.size() > 0)
                    deviceItem = DeviceMgr.getInstanceDevice(mDeviceDatas.get(mViewpager.getCurrentItem()).id);
                if (deviceItem != null)
                {
                    isShowActionSheet = true;
                } else
                    isShowActionSheet = false;
                break;
            case DeviceModeView.DEVICE_MODE_CONTROL:
                // Control mode needs at least one entry in infoMap.
                if (mControlModeInfo != null && mControlModeInfo.infoMap != null && mControlModeInfo.infoMap.size() > 0)
                    isShowActionSheet = true;
                else
                    isShowActionSheet = false;
                break;
            default:
                break;
        }
        if (isShowActionSheet)
        {

            ModeBgActionSheet.Builder  builder = ModeBgActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager());
            builder.setCancelableOnTouchOutside(true);
            builder.setDisplayMode(mDisplayMode);
            if (deviceItem != null)
                builder.setDeviceItem(deviceItem);
            builder.setListener(modeBgActionSheetListener);
            modeBgActionSheet = builder.show();
        }
    }

    /**
     * Updates the background for the page at the given position once the start animation has ended.
     *
     * @param position index of the selected page
     */
    private void setDisplayModeBackground(int position)
    {
        // The position indexes the current mode's list; callers pass the selected page or
        // mCurrentPager.
        if (mDisplayMode == DeviceModeView.DEVICE_MODE_ROOM)
        {
            // With no data or before the animation ends, nothing is repainted.
            if (mRoomDatas != null && mRoomDatas.size() > 0)
            {
                RoomModeInfo roomModeInfo = mRoomDatas.get(position);
                if (isAnimationEnd && roomModeInfo != null)
                    mBgController.setRoomBackground(roomModeInfo.type);
            }
        } else if (mDisplayMode == DeviceModeView.DEVICE_MODE_DEVICE)
        {
            if (mDeviceDatas != null && mDeviceDatas.size() > 0)
            {
                DeviceModeInfo deviceModeInfo = mDeviceDatas.get(position);
                if (isAnimationEnd && deviceModeInfo != null)
                    mBgController.setDeviceBackground(deviceModeInfo);
            }

        } else
        {
            if (isAnimationEnd)
            {
                mBgController.setControlBackground();
            }
        }

    }


    /**
     * Stores a listener in mOnLoadCompleteListener.
     */
    public void setLoadCompleteListener(OnLoadCompleteListener l)
    {
        mOnLoadCompleteListener = l;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        if (item.getItemId() == R.id.menu_item_add_device)
        {
            // Launched through this fragment so the result comes back to onActivityResult as
            // REQUEST_DEVICE_ADD.
            AddDeviceActivity.launch(this, mContext, REQUEST_DEVICE_ADD);
            isHandled = true;
        } else
            isHandled = super.onOptionsItemSelected(item);

        return isHandled;
    }

    /**
     * Reacts to three keys: the alarm info redraws the banner, a pushed share operation refreshes
     * devices and rooms, and a scene-mode change updates the scene view.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        if (key.equals("key_alarm_info"))
        {
            setAlarmContent();
        } else if (key.equals("key_push_share_operate"))
        {
            Logger.d("Shared device is comming...");
            refreshDevices();
        } else if (key.equals("key_scene_mode"))
        {
            // mSceneMode is re-read here so the next scene sheet opens with the stored mode
            // selected.
            mSceneMode = UserProfile.readInt("key_scene_mode", 0);
            mSceneModeView.setMode(mSceneMode);
        }
    }

    /**
     * Sends the chosen mode to the server behind a loading dialog and reports the outcome with a
     * toast; local state is not changed here.
     */
    public void setSceneMode(int state)
    {
        mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
        UserManager.reqSetUserMode(state, new UserManager.OnUserListener()
        {
            @Override
            public void onResult(int result)
            {
                closeLoadingDialog();
                if (NetUtil.IsSuccess(result))
                {
                    UIHelper.showToast(mContext, R.string.errcode_100100074);
                } else
                {
                    UIHelper.showToast(mContext, R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * Removes the preference listener registered in onCreate, under the same null checks.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (UserProfile.getPreferences() != null)
        {
            SharedPreferences sp = UserProfile.getPreferences().getSharedPreference();
            if (sp != null)
                sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * A null or empty key_alarm_info hides the banner; otherwise the stored string is parsed, its
     * description shown and the raw string kept as the banner's tag.
     */
    private void setAlarmContent()
    {
        String alarmInfo = UserProfile.readString("key_alarm_info", null);
        if (!TextUtils.isEmpty(alarmInfo))
        {
            PushAlarmInfo pushAlarmInfo = PushAlarmInfo.createFromString(alarmInfo);
            mAlarmContainer.setVisibility(View.VISIBLE);
            mAlarmContent.setText(pushAlarmInfo.getNotifyDescribe() + "");
            mAlarmContainer.setTag(alarmInfo);
        } else
        {
            mAlarmContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True while a mode sheet is open, from onClick until one of its listener methods nulls the
     * field.
     */
    public boolean isShowModeActionSheet()
    {
        return modeActionSheet != null;
    }

    public boolean isShowModeBgSheet()
    {
        return modeBgActionSheet != null;
    }


    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Gallery results need only data with a "result" extra, camera results need RESULT_OK and
        // a pending Uri, and device-add results are handled for any result code.
        switch (requestCode)
        {
            case REQCODE_SELECT_GALLERY:
                if (data != null && data.hasExtra("result"))
                {
                    mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                    // Only the first selected path is used as the new background's temporary path.
                    List<String> photoList = (List<String>) data.getSerializableExtra("result");
                    bgMgr.saveBg(getBgItem(BgItem.TYPE_BG_GALLERY, photoList.get(0)), bgCommonListener);
                }
                break;
            case REQUEST_CAMERA:
                if (resultCode != Activity.RESULT_OK || cameraPhotoUri == null)
                    break;
                mShowLoadingDlg = DlgHelper.showLoadingDlg(mContext);
                // tempPath is the captured file's path, while bg_path is set separately from
                // createBgName with false.
                BgItem bgItem = getBgItem(BgItem.TYPE_BG_CAMERA, cameraPhotoUri.getPath());
                bgItem.bg_path = FileUtils.createBgName(mDisplayMode, getTargetId(), false);
                bgMgr.saveBg(bgItem, bgCommonListener);

                break;
            case REQUEST_DEVICE_ADD:
                doDeviceAddResult(data);
                break;
        }
    }

    /**
     * Devices and rooms are always refreshed first. An add_dev_type of 0 or 1 offers to share the
     * new devices, 2 offers to create presets, and any other or missing type does nothing more.
     */
    private void doDeviceAddResult(Intent data)
    {
        Logger.d("device add");
        refreshDevices();
        if (data != null && data.hasExtra("devices"))
        {
            final List<DeviceItem> lst = (List<DeviceItem>) data.getSerializableExtra("devices");

            if (data.hasExtra("add_dev_type"))
            {
                int addType = data.getIntExtra("add_dev_type", -1);
                switch (addType)
                {
                    case 0:
                    case 1:
                        shareNewDevices(lst);
                        break;
                    case 2:
                        createPresetWithNewAccess(lst);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the room id as a string in room mode, the device id in device mode, otherwise the
     * control item type of the current page. Expects the list for the current mode to be non-null
     * and to contain the current page.
     */
    public String getTargetId()
    {
        String targetId;
        if (mDisplayMode == DeviceModeView.DEVICE_MODE_ROOM)
            targetId = String.valueOf(mRoomDatas.get(mViewpager.getCurrentItem()).id);
        else if (mDisplayMode == DeviceModeView.DEVICE_MODE_DEVICE)
            targetId = mDeviceDatas.get(mViewpager.getCurrentItem()).id;
        else
        {
            targetId = String.valueOf(mControlViewPagerAdapter.getItemType(mViewpager.getCurrentItem()));
        }
        return targetId;
    }

    /**
     * Fills the display mode, target id and background type; tempPath is set only for non-empty
     * paths, so null or "" leaves the field at its default.
     */
    public BgItem getBgItem(int type, String tempPath)
    {
        BgItem bgItem = new BgItem();
        bgItem.display_type = mDisplayMode;
        bgItem.target_id = getTargetId();
        bgItem.bg_type = type;
        if (!TextUtils.isEmpty(tempPath))
            bgItem.tempPath = tempPath;
        return bgItem;
    }

    public int getDisplayMode()
    {
        return mDisplayMode;
    }

    @Override
    protected boolean isBindEventBusHere()
    {
        return true;
    }

    /**
     * Event codes: 1 repaints the room background from arg1, even before the start animation ends;
     * 2, 3 and 4 update, add and remove rooms; 8 reloads on the same page; 9 hides the scene view;
     * 100 reloads; any other code is ignored.
     */
    @Override
    protected void onEventComming(EventMsg eventMsg)
    {
        Logger.d("EventMsg" + eventMsg.what);
        switch (eventMsg.what)
        {
            case 1:
                mBgController.setRoomBackground(eventMsg.arg1);
                break;
            case 2:
                updateRoomInfo((RoomItem) eventMsg.obj);
                break;
            case 3:
                addNewRoom((RoomItem) eventMsg.obj);
                break;
            case 4:
                removeRoom(eventMsg.arg1);
                break;
            case 8:
                isKeepCurrentPage = true;
                loadDatas(mDisplayMode);
                break;
            case 9:
                mSceneModeView.setVisibility(View.GONE);
                break;
            // Unlike code 8 this does not set isKeepCurrentPage, so the reload goes to page 0
            // unless another flag is already pending.
            case 100:
                loadDatas(mDisplayMode);
                break;
        }
    }

    /**
     * Reloads on the same page only when room data is loaded and room is non-null; the room's
     * fields are not read.
     */
    private void updateRoomInfo(final RoomItem room)
    {
        if (mRoomDatas != null && mRoomDatas.size() > 0 && room != null)
        {
            isKeepCurrentPage = true;
            loadDatas(mDisplayMode);
        }
    }

    /**
     * The jump to the last room happens only when the reload after refreshDevices delivers room
     * data with at least one room; until then skipToLastRoom stays set.
     */
    private synchronized void addNewRoom(final RoomItem room)
    {
        skipToLastRoom = true;
        refreshDevices();
    }

    /**
     * Runs before the reload, while the removed room is still in mRoomDatas, so the current page
     * can be moved back to keep showing the same room.
     */
    private synchronized void removeRoom(final int roomId)
    {
        if (mRoomDatas != null && mRoomDatas.size() > 0)
        {
            isKeepCurrentPage = true;
            int i = 0;
            for (i = 0; i < mRoomDatas.size(); i++)
            {
                if (mRoomDatas.get(i).id == roomId)
                {
                    // Example: with rooms at indexes 0 to 3 and page 2, removing index 1 moves to
                    // page 1; removing index 3 leaves page 2; removing index 0 while on page 0
                    // stays on 0.
                    if (mCurrentPager >= i && mCurrentPager > 0)
                        mCurrentPager--;
                    break;
                }
            }
            // The reload runs even when the id is not found, keeping the current page.
            loadDatas(mDisplayMode);
        }
    }

    /**
     * Filters the caller's list in place, then offers to share the remaining devices; the wording
     * switches to plural when more than one device is left.
     */
    protected void shareNewDevices(final List<DeviceItem> lst)
    {
        Iterator<DeviceItem> iterator = lst.iterator();
        while (iterator.hasNext())
        {
            DeviceItem item = iterator.next();
            // Removal goes through the iterator so changing the list during the loop does not
            // throw ConcurrentModificationException.
            if (item.type() == 15 || item.type() == 16)
                iterator.remove();
        }

        if (!Utils.isEmpty(lst))
        {
            String title = String.format(getString(R.string.txt_adddev_succ_share_title), getString(R.string.txt_Device));
            String content = String.format(getString(R.string.txt_adddev_succ_share_content), getString(R.string.txt_it));
            if (lst.size() > 1)
            {
                title = String.format(getString(R.string.txt_adddev_succ_share_title), getString(R.string.txt_Devices));
                content = String.format(getString(R.string.txt_adddev_succ_share_content), getString(R.string.txt_them));
            }

            DlgHelper.show(mContext, title, content, R.string.later, R.string.txt_new_device_to_share, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Click on positive button share devices right now
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        gotoShareActivity(lst);
                }
            });
        }
    }

    /**
     *
     * Route to share device activity
     *
     * @param lst Device list.
     */
    protected void gotoShareActivity(final List<DeviceItem> lst)
    {
        Intent intent = new Intent(mContext, ShareDeviceActivity.class);
        // The filtered list is sent as a Serializable extra under "device_list".
        intent.putExtra("device_list", (Serializable) lst);
        startActivity(intent);
    }

    /**
     * Only the first device is checked, so the list must be non-empty; the dialog appears only
     * when extension 25 is valid for that device.
     */
    protected void createPresetWithNewAccess(List<DeviceItem> lst)
    {
        final DeviceItem devItem = lst.get(0);
        if (devItem.isExtendValid(25))
        {
            DlgHelper.show(mContext, R.string.dlg_title_preset_pivot_new_access, R.string.later, R.string.txt_set_now, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Click on positive button create presets right now
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // The positive button opens StandardActivity hosting PresetFragment with
                        // the new device as "device_item".
                        Intent intent = new Intent(mContext, StandardActivity.class);
                        intent.putExtra("extra_fragment", PresetFragment.class);
                        intent.putExtra("device_item", devItem);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Each callback installs a new adapter for its mode, closes the loading dialog, drops the
     * other modes' data, chooses the page and finally opens the share dialog when an id is given.
     */
    private OnDataChangeListener mOnDataChangeListener = new OnDataChangeListener()
    {
        @Override
        public void onRoomDataChange(List<RoomModeInfo> roomModeInfoList, String id)
        {
            // The display mode is stored first so the next initData restores room mode.
            UserProfile.writeInt("key_display_mode", DeviceModeView.DEVICE_MODE_ROOM);
            mDisplayModeView.setMode(DeviceModeView.DEVICE_MODE_ROOM);
            mDisplayMode = DeviceModeView.DEVICE_MODE_ROOM;
            mRlDeviceEmpty.setVisibility(View.GONE);
            mIvRoomAdd.setVisibility(View.VISIBLE);
            // Copying into a new list gives the adapter a list owned by this fragment, and a null
            // input becomes an empty list.
            mRoomDatas = new ArrayList<>();
            if (roomModeInfoList != null)
                mRoomDatas.addAll(roomModeInfoList);
            mRoomViewPagerAdapter = new RoomViewPagerAdapter(mContext, mRoomDatas);
            mViewpager.setAdapter(mRoomViewPagerAdapter);
            mIndicator.setViewPager(mViewpager);
            closeLoadingDialog();

            if (mDeviceDatas != null)
            {
                mDeviceDatas.clear();
                mDeviceDatas = null;
            }
            if (mControlModeInfo != null)
            {
                mControlModeInfo = null;
            }
            System.gc();

            // Page choice order: skipToLastRoom first, then isKeepCurrentPage, otherwise page 0.
            // With four rooms, skipToLastRoom selects page 3. With no rooms no flag is consumed,
            // so pending flags carry over to the next load.
            if (mRoomDatas != null && mRoomDatas.size() > 0)
            {
                // The jump to the last room relies on the pager's own callback to update the
                // background, unlike the other two branches.
                if (skipToLastRoom)
                {
                    skipToLastRoom = false;
                    mCurrentPager = (mRoomDatas.size() - 1);
                    mViewpager.setCurrentItem(mCurrentPager);
                } else if (isKeepCurrentPage)
                {
                    mViewpager.setCurrentItem(mCurrentPager);
                    mSimpleOnPageChangeListener.onPageSelected(mCurrentPager);
                    isKeepCurrentPage = false;
                } else
                {
                    mViewpager.setCurrentItem(0);
                    mSimpleOnPageChangeListener.onPageSelected(0);
                }
            }


            if (!TextUtils.isEmpty(id))
                showShareDlg(id);
        }

        @Override
        public void onDeviceDataChange(List<DeviceModeInfo> deviceModeInfoList, String id)
        {
            // Device mode is stored as the display mode before the new adapter is installed.
            UserProfile.writeInt("key_display_mode", DeviceModeView.DEVICE_MODE_DEVICE);
            mDisplayModeView.setMode(DeviceModeView.DEVICE_MODE_DEVICE);
            mDisplayMode = DeviceModeView.DEVICE_MODE_DEVICE;
            mIvRoomAdd.setVisibility(View.GONE);
            mDeviceDatas = new ArrayList<>();
            if (deviceModeInfoList != null)
                mDeviceDatas.addAll(deviceModeInfoList);
            mDeviceViewPagerAdapter = new DeviceViewPagerAdapter(mContext, mDeviceDatas);
            mViewpager.setAdapter(mDeviceViewPagerAdapter);
            mIndicator.setViewPager(mViewpager);
            closeLoadingDialog();

            if (mRoomDatas != null)
            {
                mRoomDatas.clear();
                mRoomDatas = null;
            }

            if (mControlModeInfo != null)
            {
                mControlModeInfo = null;
            }
            System.gc();

            // On the first device load the pager moves to mCurrentPager once; the block below then
            // sets the page again.
            if (isTheFirstTime)
            {
                mViewpager.setCurrentItem(mCurrentPager);
                isTheFirstTime = false;
            }

            // The saved page is kept only if it still exists; with three devices and mCurrentPager
            // 3 the pager goes to page 0 and isKeepCurrentPage stays set.
            if (isKeepCurrentPage && mDeviceDatas != null && mCurrentPager < mDeviceDatas.size())
            {
                isKeepCurrentPage = false;
                mViewpager.setCurrentItem(mCurrentPager);
                mSimpleOnPageChangeListener.onPageSelected(mCurrentPager);
            } else
            {
                mViewpager.setCurrentItem(0);
                mSimpleOnPageChangeListener.onPageSelected(0);
            }

            if (!TextUtils.isEmpty(id))
                showShareDlg(id);

            // An empty device list shows the empty view and puts the default device image on the
            // cover.
            mRlDeviceEmpty.setVisibility(View.GONE);
            if (mDeviceDatas == null || mDeviceDatas.size() == 0)
            {
                mRlDeviceEmpty.setVisibility(View.VISIBLE);
                mIvCover.setImageResource(R.drawable.default_device_bg);
            }


        }

        @Override
        public void onControlDataChange(ControlModeInfo controlModeInfo, String id)
        {
            // Control mode is stored only after the page is chosen, and the control background is
            // also applied here once the animation has ended.
            mDisplayModeView.setMode(DeviceModeView.DEVICE_MODE_CONTROL);
            mIvRoomAdd.setVisibility(View.GONE);
            mDisplayMode = DeviceModeView.DEVICE_MODE_CONTROL;
            mControlModeInfo = controlModeInfo;
            mControlViewPagerAdapter = new ControlViewPagerAdapter(mContext, mControlModeInfo);
            mViewpager.setAdapter(mControlViewPagerAdapter);
            mIndicator.setViewPager(mViewpager);
            closeLoadingDialog();

            if (mRoomDatas != null)
            {
                mRoomDatas.clear();
                mRoomDatas = null;
            }

            if (mDeviceDatas != null)
            {
                mDeviceDatas.clear();
                mDeviceDatas = null;
            }
            System.gc();

            if (isTheFirstTime)
            {
                mViewpager.setCurrentItem(mCurrentPager);
                isTheFirstTime = false;
            }

            // No range check is made here, unlike device mode.
            if (isKeepCurrentPage)
            {
                mViewpager.setCurrentItem(mCurrentPager);
                mSimpleOnPageChangeListener.onPageSelected(mCurrentPager);
                isKeepCurrentPage = false;
            } else
            {
                mViewpager.setCurrentItem(0);
                mSimpleOnPageChangeListener.onPageSelected(0);
            }

            UserProfile.writeInt("key_display_mode", DeviceModeView.DEVICE_MODE_CONTROL);
            if (isAnimationEnd)
                mBgController.setControlBackground();

            if (!TextUtils.isEmpty(id))
                showShareDlg(id);

            mRlDeviceEmpty.setVisibility(View.GONE);
            // The empty view shows when the control info is missing or its infoMap has no entries.
            if (mControlModeInfo == null || mControlModeInfo.infoMap == null || mControlModeInfo.infoMap.size() == 0)
            {
                mRlDeviceEmpty.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Pull-to-refresh keeps the current page and refreshes devices and rooms; the second refresh
     * callback ends the refresh animation.
     */
    private PullToRefreshBase.OnRefreshListener mRefreshListner = new PullToRefreshBase.OnRefreshListener()
    {

        @Override
        public void onRefresh(PullToRefreshBase refreshView)
        {
            isKeepCurrentPage = true;
            refreshDevices();
        }

    };

    /**
     * The listener is added in onResume and removed in onPause, so ticks happen only while the
     * fragment is resumed.
     */
    final IntervalTimer mRefreshDevImgInBackgroundTimer = new IntervalTimer();
    /**
     * On each tick, device images are refreshed in device mode, and the scene mode is always
     * fetched and shown.
     */
    final IntervalTimer.OnTimerListener mRefreshDevImgInBackgroundTimerListener = new IntervalTimer.OnTimerListener()
    {
        @Override
        public void onTimer(int times)
        {
            if (mDisplayMode == DeviceModeView.DEVICE_MODE_DEVICE)
                loadDeviceImagesInBackground();
            UserManager.reqGetUserMode(new UserManager.OnUserModeListener()
            {
                @Override
                public void onResult(int result, SceneMode modeItem)
                {
                    mSceneModeView.setMode(modeItem.mode);
                }
            });
        }
    };

    /**
     * Cached JSON list from getRefreshImgList; it keeps its previous value when no device data is
     * loaded.
     */
    private String mRefreshList;

    /**
     * Sends the image refresh only for a non-empty list, and reloads on the same page only if the
     * fragment is still valid, the call succeeded, images changed and device mode is still shown.
     */
    private void loadDeviceImagesInBackground()
    {
        String refreshList = getRefreshImgList();
        if (!TextUtils.isEmpty(refreshList))
            mImageMgr.refreshImages(refreshList, new ImageMgr.OnRefreshImagesListener()
            {
                @Override
                public void onResult(int result, boolean isChanged, List<ImageItem> lst)
                {
                    if (isFragmentValid() && NetUtil.IsSuccess(result) && isChanged && mDisplayMode == DeviceModeView.DEVICE_MODE_DEVICE && mDeviceViewPagerAdapter != null)
                    {
                        isKeepCurrentPage = true;
                        Logger.d("loadDeviceImagesInBackground ==========================");
                        loadDatas(mDisplayMode);
                    }
                }
            });
    }

    /**
     * Builds a JSON array with physical_id and dev_type for each online device. Example: two
     * online devices and one offline give a two-entry array. With no device data or an exception
     * in the loop, the last cached string is returned.
     */
    private String getRefreshImgList()
    {
        if (mDeviceDatas != null && mDeviceDatas.size() > 0)
        {
            JSONArray list = new JSONArray();
            try
            {
                for (DeviceModeInfo item : mDeviceDatas)
                {
                    // Only online devices go into the list; if none are online the result is "[]",
                    // which is not empty text, so the refresh is still sent.
                    if (item.isOnline)
                    {
                        JSONObject itemJo = new JSONObject();
                        itemJo.put("physical_id", item.id);
                        itemJo.put("dev_type", item.type);
                        list.put(itemJo);
                    }
                }
                mRefreshList = list.toString();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return mRefreshList;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts the periodic refresh each time the fragment resumes.
        mRefreshDevImgInBackgroundTimer.addTimer(mRefreshDevImgInBackgroundTimerListener, REFRESH_DEV_IMG_IN_BACKGROUND_TIME);
    }

    @Override
    public void onPause()
    {
        // The timer listener is removed before super.onPause so no tick runs after the fragment
        // pauses.
        mRefreshDevImgInBackgroundTimer.removeTimer(mRefreshDevImgInBackgroundTimerListener);
        super.onPause();
    }
}
