/*
 * Shows the first add-device screen, with a title bar, a list of ways to add a device and a
 * footer, and sends each tapped item to the next step of the flow. On start it queries the device
 * table in the background and keeps only the devices whose type is 15 or 16 in mRepeaterList,
 * which the automatic option uses later. The smart-link item replaces the main list with a second
 * panel of choices, and the close button returns from that panel before it leaves the page. Each
 * chosen path fills a StatusInfo and hands it to the next fragment or to a new AddDeviceActivity.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.data.LanDevInfo;
import com.cydedex.database.DeviceTable;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.SearchHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.ui.devadd.repeaterap.RepeaterIpcCountFragment;
import com.cydedex.ui.devadd.zink.ZinkIpcCountFragment;
import com.cydedex.ui.devadd.zink.ZinkWifiConfigFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加设备的初始页面
 */
public class AddDeviceFragment extends CustomFragment implements View.OnClickListener
{
    /**
     * Request code passed to startActivityForResult when the repeater flow opens in a new
     * AddDeviceActivity.
     */
    public static final int REQUEST_DEVICE_ADD = 5;

    private View mTitleContainer;
    private TextView mTvTitle;
    private ImageView mIvClose;
    /**
     * Main list of add options; onClick checks whether it is visible to decide if close should
     * leave the page or come back from the smart-link panel.
     */
    private View mContainerItems;

    private TextView mTvChooseTips;
    private View mItemZink;

    private View mItemSmartLink;
    /**
     * Both the automatic content and its no-repeater tip are clickable: the content opens the
     * repeater flow when repeaters exist, and the tip goes to repeater setup.
     */
    private View mItemAutoContent;
    private View mItemAutoNoBeamTips;

    /**
     * Secondary panel that selectSmartLink shows in place of the main list and footer;
     * animShowContainer hides it again.
     */
    private View mSmartContainer;
    private View mItemSmartWireless;
    private View mItemSmartKits;
    private View mItemSmartAccessories;

    private TextView mTvAddBeam;
    private View mFooterText;
    /**
     * Line that shakes with the vibration animation when automatic is chosen but no repeater was
     * found.
     */
    private TextView mVibrateText;

    private DeviceTable mDeviceTable;

    /**
     * 动画相关 
     */
    private Animation mAnimInTop;
    private Animation mAnimOutTop;
    private Animation mAnimInBottom;
    private Animation mAnimOutBottom;
    private Animation mAnimVibration;
    private Animation mAnimFadein;

    /**
     * 记录本次ADD操作的HUB,NVR
     */
    protected DeviceItem mHubNvrItem = null;
    /**
     * Holds the running LAN camera search so onDestroyView and onDestroy can stop it; it stays
     * null until the wireless-device item is chosen.
     */
    protected SearchHelper mSeekHelper = null;

    /**
     * Loading dialog shown while getRepeaters queries the table; closeLoadingDlg dismisses it and
     * clears the field, so a second close does nothing.
     */
    private Dialog mLoadingDlg = null;

    /**
     * Null until the first query result arrives, then a list that may be empty; the automatic
     * option treats both cases as having no repeater.
     */
    private List<DeviceItem> mRepeaterList = null;

    /**
     * Builds the fragment with both values stored as serializable arguments under the keys that
     * onCreate reads back.
     */
    public static AddDeviceFragment getInstance(StatusInfo statusInfo, DeviceItem hubNvrItem)
    {
        AddDeviceFragment fragment = new AddDeviceFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", statusInfo);
        bundle.putSerializable("hub_nvr_item", hubNvrItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads back what getInstance stored; either value can be null, and the select methods
        // fall back to a new StatusInfo when mStatus is null.
        mStatus = (StatusInfo)serializeFromArguments("status_info");
        mHubNvrItem = (DeviceItem)serializeFromArguments("hub_nvr_item");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_add_add_device,null);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState)
    {
        mTvTitle = view.findViewById(R.id.tv_title);
        mTitleContainer = view.findViewById(R.id.title_container);
        mIvClose = view.findViewById(R.id.btn_close);
        mContainerItems = view.findViewById(R.id.container_items);

        mTvChooseTips = view.findViewById(R.id.tv_tips);
        mItemZink = view.findViewById(R.id.item_zink);

        mItemSmartLink = view.findViewById(R.id.item_smart_link);//父级的type
        mItemAutoContent = view.findViewById(R.id.item_automatic_container_content);
        mItemAutoNoBeamTips = view.findViewById(R.id.item_automatic_container_no_beam_tip);

        mSmartContainer = view.findViewById(R.id.container_smart_link);

        mItemSmartWireless = view.findViewById(R.id.item_smart_link_wireless_device);
        mItemSmartKits = view.findViewById(R.id.item_smart_link_smart_kits);
        mItemSmartAccessories = view.findViewById(R.id.item_smart_link_accessories);
        mTvAddBeam = view.findViewById(R.id.tv_add_type_repeater_has_repeater);//添加中继的Button
        mFooterText = view.findViewById(R.id.container_adddev_footer);//底部的通知
        mVibrateText = view.findViewById(R.id.tv_need_beam_to_connect);//需要先连上中继

        // Every clickable item shares this fragment as its listener, so onClick dispatches on the
        // view id.
        mIvClose.setOnClickListener(this);
        mItemZink.setOnClickListener(this);
        mItemAutoContent.setOnClickListener(this);
        mItemAutoNoBeamTips.setOnClickListener(this);
        mItemSmartLink.setOnClickListener(this);

        mItemSmartWireless.setOnClickListener(this);
        mItemSmartKits.setOnClickListener(this);
        mItemSmartAccessories.setOnClickListener(this);

        mTvAddBeam.setOnClickListener(this);

        // Animations are loaded once here and reused each time the containers are shown.
        mAnimInTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
        mAnimOutTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
        mAnimInBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
        mAnimOutBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
        mAnimVibration = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vibration);
        mAnimFadein = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        // The page draws its own title bar, so the shared toolbar is turned off and the status bar
        // is made transparent.
        disableFragmentToolbar();
        ((AddDeviceActivity) getActivity()).setTintStatusbar(getResources().getColor(R.color.transparent));

        mTvTitle.setText(R.string.title_more_adddev);

        // Starts the repeater query as soon as the page is set up, so the list is usually ready
        // before the automatic item is tapped.
        getRepeaters();
    }

    @Override
    protected void initViewsAndEvents()
    {
        super.initViewsAndEvents();
        // Plays the entry animations the first time the page appears.
        animShowContainer();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_close:
                // Close leaves the page only from the main list; from the smart-link panel, where
                // the list is hidden, it goes back to the list.
                if (mContainerItems.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    animShowContainer();
                }
                break;
            case R.id.item_zink:
                selectZink();
                break;
            case R.id.item_automatic_container_content:
                selectAutomatic();
                break;
            case R.id.item_automatic_container_no_beam_tip:
                selectRepeater();
                break;
            case R.id.item_smart_link:
                selectSmartLink();
                break;
            case R.id.item_smart_link_wireless_device:
                // Wireless devices and smart kits need the phone on Wi-Fi; without it the Wi-Fi
                // dialog is shown and no next step starts.
                if (!Utils.isWiFi(mContext)) {
                    showWifiDlg(true);
                } else {
                    selectWirelessDevice();
                }
                break;
            case R.id.item_smart_link_smart_kits:
                if (!Utils.isWiFi(mContext)) {
                    showWifiDlg(true);
                } else {
                    selectSmartKits();
                }
                break;
            case R.id.item_smart_link_accessories:
                // Accessories skip the Wi-Fi check because they are chosen from devices read out
                // of the device table.
                selectAccessories();
                break;
            // Same target as the no-repeater tip, so both open repeater setup.
            case R.id.tv_add_type_repeater_has_repeater:
                selectRepeater();
                break;
            default:
                break;
        }
    }

    /**
     * 通过数据库,获取所有中继
     */
    private void getRepeaters() {
        // The loading dialog stays up until the query answers; closeLoadingDlg runs first in the
        // callback, so the dialog goes away on every result, even an empty one.
        mLoadingDlg = DlgHelper.showLoadingDlg(mContext);
        mDeviceTable = DeviceTable.getCurrInstance();
        mDeviceTable.startQueryList(new DeviceTable.OnQueryListListener()
        {
            @Override
            public void onResult(List<DeviceItem> itemList) {
                closeLoadingDlg();
                // A fresh list is built on each result, so a repeated query replaces the earlier
                // list instead of adding to it.
                mRepeaterList = new ArrayList<DeviceItem>();
                if (!Utils.isEmpty(itemList)) {
                    for (DeviceItem item : itemList) {
                        // 15 and 16 are the repeater device types
                        if (item.type() == 15 || item.type() == 16) {
                            mRepeaterList.add(item);
                        }
                    }
                }
                updateAutoAndRepeaterView(!Utils.isEmpty(mRepeaterList));
            }
        });
    }

    private void updateAutoAndRepeaterView(boolean isHasRepeater) {
    }

    /**
     * Restores the main page: it hides the smart-link panel, slides the title in from the top and
     * the list in from the bottom, and fades in the footer. The animations start before visibility
     * is set, so the views are already animating when they appear.
     */
    private void animShowContainer()
    {
        mSmartContainer.setVisibility(View.GONE);
        mTitleContainer.startAnimation(mAnimInTop);
        mContainerItems.startAnimation(mAnimInBottom);
        mFooterText.startAnimation(mAnimFadein);
        mTitleContainer.setVisibility(View.VISIBLE);
        mContainerItems.setVisibility(View.VISIBLE);
        mFooterText.setVisibility(View.VISIBLE);

        mTvTitle.setText(R.string.title_more_adddev);
        updateAutoAndRepeaterView(!Utils.isEmpty(mRepeaterList));
    }

    private void selectZink()
    {
        ((AddDeviceActivity) getActivity()).setTintStatusbar(getResources().getColor(R.color.color_primary));
        // When a status came in with the arguments, that same object is changed and passed on, so
        // its isZink, isAddBeam and times are overwritten; otherwise a new StatusInfo(0) is used.
        // startTime and lastTime get one value, so a clock reading of 1000 sets both to 1000.
        StatusInfo statusInfo = new StatusInfo(0);
        if (mStatus != null) {
            statusInfo = mStatus;
        }
        statusInfo.isZink = true;
        statusInfo.isAddBeam = false;
        statusInfo.startTime = System.currentTimeMillis();
        statusInfo.lastTime = statusInfo.startTime;
        // Opens the camera-count step of the zink flow with the filled status.
        startFragment(ZinkIpcCountFragment.getInstance(statusInfo), true);
    }
    //有无线设备选择自动的情况
    private void selectAutomatic()
    {
        // The flow moves on only when there is at least one repeater; an empty list, or one not
        // yet loaded, shakes the tip instead.
        if (!Utils.isEmpty(mRepeaterList)) {
            gotoRepeaterAPActivity(mRepeaterList);
        } else {
            mVibrateText.startAnimation(mAnimVibration);
        }
    }
    //无线设备没选择自动的情况
    private void selectRepeater()
    {
        StatusInfo statusInfo = new StatusInfo(0);
        if (mStatus != null) {
            statusInfo = mStatus;
        }
        statusInfo.isZink = true;
        // Same setup as selectZink but with isAddBeam set, and it opens the Wi-Fi configuration
        // step with mToAddNum instead of the count step.
        statusInfo.isAddBeam = true;
        statusInfo.startTime = System.currentTimeMillis();
        statusInfo.lastTime = statusInfo.startTime;
        startFragment(ZinkWifiConfigFragment.getInstance(statusInfo, mToAddNum), true);
    }

    private void selectWirelessDevice()
    {
        // A new search helper replaces any earlier one in the field, and the loading dialog stays
        // open until the search reports.
        mSeekHelper = new SearchHelper();
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
        //ipc 搜索
        mSeekHelper.seekLanIpc(new SearchHelper.OnSeekListener() {

            @Override
            public void onResult(List<LanDevInfo> lst) {
                // When isFragmentValid reports false, the callback returns before it dismisses the
                // dialog or navigates.
                if (!isFragmentValid()) return;
                dlg.dismiss();

                ((AddDeviceActivity) getActivity()).setTintStatusbar(getResources().getColor(R.color.color_primary));
                StatusInfo status = new StatusInfo(0);
                // no ipc, to PowerUp
                if (Utils.isEmpty(lst)) {
                    startFragment(PowerUpFragment.getInstance(status), true);
                } else {
                    // has ipc list
                    startFragment(IpcSelectFragment.getInstance(status, (ArrayList) lst), true);
                }
            }
        });
    }

    private void selectSmartKits()
    {
        ((AddDeviceActivity) getActivity())
                .setTintStatusbar(getResources().getColor(R.color.color_primary));
        // Smart kits go straight to the power-up step with a new StatusInfo(1), and no search is
        // run.
        startFragment(PowerUpFragment.getInstance(new StatusInfo(1)), true);
    }

    private void selectAccessories() {

        // Reads every device from the table and turns the ones it can convert into LAN entries for
        // the selection step.
        final Dialog dlg = DlgHelper.showLoadingDlg(mContext);
        mDeviceTable = DeviceTable.getCurrInstance();
        mDeviceTable.startQueryList(new DeviceTable.OnQueryListListener() {

            @Override
            public void onResult(final List<DeviceItem> list) {
                if (!isFragmentValid()) return;
                dlg.dismiss();

                ((AddDeviceActivity)getActivity()).setTintStatusbar(getResources().getColor(R.color.color_primary));
                final StatusInfo status = new StatusInfo(2);
                // With no devices at all, error code 2 is set and the failure page opens;
                // AddFailedFragment shows its no-available-device tip for code 2.
                if (Utils.isEmpty(list)) {
                    status.errorCode = 2;
                    startFragment(AddFailedFragment.getInstance(status),true);
                } else {
                    final ArrayList<LanDevInfo> infos = new ArrayList<LanDevInfo>();
                    // The conversion runs on a worker thread, which alone fills infos; the list is
                    // read only inside the runOnUiThread block, so the fragment changes happen
                    // back on the UI thread.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            for (DeviceItem item : list) {
                                LanDevInfo info = LanDevInfo.createFromDeviceItem(item);
                                // A device is dropped when createFromDeviceItem returns null for
                                // it, so three devices with three null results give an empty list.
                                if (info != null) {
                                    infos.add(info);
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // If nothing converted, the same code 2 failure page is shown
                                    // as for an empty table.
                                    if (infos.size() <= 0) {
                                        status.errorCode = 2;
                                        startFragment(AddFailedFragment.getInstance(status),true);
                                    } else {
                                        startFragment(SelectDeviceFragment.getInstance(status,infos),true);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Swaps the main list and footer for the smart-link panel; the title container stays visible,
     * so the close button can bring the list back.
     */
    private void selectSmartLink()
    {
        mTvTitle.setText(R.string.title_more_adddev);
        mContainerItems.setVisibility(View.GONE);
        mFooterText.setVisibility(View.GONE);
        mSmartContainer.startAnimation(mAnimInBottom);
        mSmartContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView()
    {
        // The search is stopped both when the view is torn down and when the fragment is
        // destroyed; clearing the field makes the later of the two calls skip the stop.
        if (mSeekHelper != null) {
            mSeekHelper.stopSeeking();
            mSeekHelper = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        if (mSeekHelper != null) {
            mSeekHelper.stopSeeking();
            mSeekHelper = null;
        }
        super.onDestroy();
    }

    /**
     * 跳转到AddDeviceActivity,设置fragment为RepeaterIpcCountFragment<br>
     */
    private void gotoRepeaterAPActivity(List<DeviceItem> repeaterList)
    {
        // Opens a new AddDeviceActivity that shows RepeaterIpcCountFragment, with the repeater
        // list carried in the status, and then closes this page.
        Intent intent = new Intent(mContext, AddDeviceActivity.class);
        intent.putExtra("extra_fragment", RepeaterIpcCountFragment.class);
        StatusInfo statusInfo = new StatusInfo(0);
        if (mStatus != null) {
            statusInfo = mStatus;
        }
        statusInfo.repeaterList = repeaterList;
        intent.putExtra("status_info", statusInfo);

        // The result comes back under REQUEST_DEVICE_ADD, and finish is called right after the
        // activity starts.
        this.startActivityForResult(intent, REQUEST_DEVICE_ADD);
        this.finish();
    }

    private void closeLoadingDlg() {
        if (mLoadingDlg != null) {
            mLoadingDlg.dismiss();
            mLoadingDlg = null;
        }
    }
}
