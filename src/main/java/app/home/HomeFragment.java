/*
 * Drives the home screen: a pull-to-refresh device list whose header holds a banner carousel, a
 * horizontal scene-mode strip, an empty-state view and device-management entry, plus a sliding ad,
 * an unread-message icon, bill and app-update notices and several one-shot popups. Loader and
 * network callbacks write into the shared deviceItems and modeInfos lists, then post codes to the
 * handler field so that view changes happen on the thread that created the fragment. initView
 * finds every view, adds the header and starts the banner request; initFirstShow builds the
 * adapters and starts loadDevices, a network fetchDevices 300 ms later and a mode load 5 s later.
 * Event-bus messages, preference changes and activity results re-run these loads.
 */
package app.home;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PopInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.refresh.PullToRefreshLayout;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.HomeWebCustomDlg;
import com.cydedex.support.widget.ModePopupWnd;
import com.cydedex.support.widget.banner.MatchImageView;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.support.widget.recycle.TouchableRecyclerView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.scene.SceneModeActivity;
import com.cydedex.ui.settings.HomeSettingActivity;
import com.cydedex.ui.smartz.HomeActivity;
import com.gyf.immersionbar.ImmersionBar;
import com.stx.xhb.xbanner.XBanner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import account.CloudDeviceCache;
import account.DeviceManager;
import account.LoginManager;
import app.api.CloudApi;
import app.api.MomentCallbacks;
import app.device.preset.PresetFragment;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import listener.RefreshListener;
import app.scenemode.SortModeCache;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.LocationHelper;
import app.util2.ToastUtils;

/**
 * One instance serves as click listener for every tappable view and as a preference listener on
 * the user preferences, registered in onCreate and removed in onDestroy.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback {
    private RelativeLayout msgContainer;
    private RelativeLayout adContainer;
    private ImageView adCloseIcon;
    private SimpleDraweeView adImage;
    private ImageView addIcon;
    private View weatherView;
    private TextView titleWeatherText, subtitleText, msgCountText;
    private TouchableRecyclerView sceneRecyclerView;
    private SceneModeAdapter sceneModeAdapter;
    private DeviceListView deviceList;
    /**
     * Shared with the device adapter by reference from initFirstShow; both loader callbacks clear
     * and refill it in place, and it is replaced by a new list only when null.
     */
    private List<DeviceItem> deviceItems = new ArrayList();
    /**
     * Epoch milliseconds of the last NVR upgrade check; starting at 0 makes the first 1001 message
     * run the check.
     */
    private long lastRefreshTime = 0;
    /**
     * Kept so hideAd can stop the animated GIF that showAd attached to the ad image.
     */
    DraweeController adController;

    /**
     * Timer and task that hide the loading spinner 10 seconds after startRefreshTimer, even when
     * no device result arrives.
     */
    private Timer refreshTimer;
    private TimerTask refreshTimerTask;
    /**
     * Message codes: 1001 applies deviceItems to the list, 1002 loads scene modes, 1003 starts the
     * spinner, 1004 stops it, 1005 sets the subtitle. The catch swallows every exception, so a
     * failing step ends that message without crashing and without running the steps after it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1001) {
                    // Code 0 ends the pull as a success; fetchDevices passes 1 when the network
                    // load fails.
                    refreshLayout.finishRefresh(0);
                    refreshLayout.pullEnabled = true;
                    refreshLayout.atListTop = true;
                    // The empty-state view lives in the list header, so it is toggled here instead
                    // of swapping the list out.
                    if (deviceItems.size() > 0) {
                        noDevicesLayout.setVisibility(View.GONE);

                    } else {
                        noDevicesLayout.setVisibility(View.VISIBLE);

                    }
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();

                    dismissLoading();
                    // The loader's physicalId rides in msg.obj; a non-empty id opens the share
                    // dialog for that device once the list has been updated.
                    String physicalId = (String) msg.obj;
                    if (!TextUtils.isEmpty(physicalId)) {
                        showDeviceAlarmDialog(physicalId);
                    }
                    long now = System.currentTimeMillis();
                    // 10 * 1000 * 60 = 600000 ms, so the upgrade check runs at most once per ten
                    // minutes of list refreshes; for example refreshes at 0 s, 5 min and 11 min
                    // check at 0 s and 11 min only.
                    if (now - lastRefreshTime > 10 * 1000L * 60) {
                        lastRefreshTime = now;
                        checkNvrUpgrade();
                    }
                } else if (msg.what == 1002) {
                    loadModes();
                } else if (msg.what == 1005) {
                    String subTitle = (String) msg.obj;
                    subtitleText.setText(subTitle);
                } else if (msg.what == 1003) {
                    // The animation is reloaded on each 1003, so repeated starts replace the
                    // previous animation on the icon.
                    loadingAnim = AnimationUtils.loadAnimation(getActivity(), AppResources.anim.anim_devlist_loading);
                    loadingInterpolator = new LinearInterpolator();
                    loadingAnim.setInterpolator(loadingInterpolator);
                    loadingIcon.setAnimation(loadingAnim);
                    loadingIcon.setVisibility(View.VISIBLE);
                } else if (msg.what == 1004) {
                    loadingIcon.clearAnimation();
                    loadingIcon.setVisibility(View.GONE);
                }
            } catch (Exception ex) {

            }
        }
    };
    private PullToRefreshLayout refreshLayout;
    private LinearLayout noDevicesLayout;
    private Dialog updateDialog;
    private DeviceListAdapter deviceAdapter;
    private View sceneModeView;
    private View devMgrView;
    private FrameLayout bannerLayout;
    /**
     * A pull always goes to the network through fetchDevices and hides both notice bars; the bill
     * bar can come back from fetchCloudStatus if its 24-hour window has passed.
     */
    private RefreshListener refreshListener = new RefreshListener() {
        @Override
        public void onRefresh() {
            fetchDevices();
            billNoticeLayout.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.GONE);
        }
    };
    private LinearLayout noticeLayout;
    private LinearLayout billNoticeLayout;
    private ImageView noticeCloseIcon;
    private ImageView billNoticeCloseIcon;
    private TextView modeNameText;
    private ImageView modeIcon;
    /**
     * Used by loadDevices; the spinner is hidden first, then the list is applied whatever
     * errorCode is, and a null dataList leaves deviceItems empty, which shows the empty state.
     */
    private DeviceListLoader.ResultCallback deviceDataCallback = new DeviceListLoader.ResultCallback() {
        @Override
        public void onResult(int errorCode, List dataList, String physicalId) {
            hideLoading();
            if (deviceItems == null) {
                deviceItems = new ArrayList();
            } else {
                deviceItems.clear();
            }
            if (dataList != null) {
                deviceItems.addAll(dataList);
            }
            Message msg = Message.obtain();
            msg.what = 1001;
            msg.obj = physicalId;
            handler.sendMessage(msg);
        }
    };
    private Dialog loadingDialog;
    private String latestVersion;
    /**
     * Physical id to the share-invite dialog currently open for it, so a second alarm for the same
     * device replaces the old dialog instead of stacking one on top.
     */
    private HashMap dialogMap;
    private ImageView adCloseBannerIcon;

    private XBanner banner;
    private Animation loadingAnim;
    private ImageView loadingIcon;
    private LinearInterpolator loadingInterpolator;
    /**
     * Null until the first loadModes result; updateModeView reorders it in place and the mode
     * popup may append a settings entry to it.
     */
    private List<ModeInfo> modeInfos;

    /**
     * Created once on first use and reused, so each animator stays bound to the view passed in its
     * first call.
     */
    private ObjectAnimator showAdAnimator;
    private ObjectAnimator hideAdAnimator;

    private void checkGooglePlayVersion(String googlePlayNewVersion) {
        Logger.logDebugMessage("---checkGoogleplayNewVersion----");
        if (CommonUtils.compareVersions(googlePlayNewVersion, "7.0.0.7") > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getContext().getPackageName()));
            startActivity(intent);
        }
    }
    private ImageView msgIcon;
    /**
     * Static, so it outlives a single fragment instance; keyed by banner image URL and emptied in
     * onDestroy.
     */
    static HashMap bannerBitmapCache = new HashMap<>();

    /**
     * Reports the closed banner ids to the server and, in the result callback, appends them to the
     * stored close string that setupBanner searches; with the default "0000" and ids "12,15" the
     * stored value becomes "0000_12,15".
     */
    public static void closeBanner(final String bannerIds) {
        LoginManager.deletePushMessage(bannerIds, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jsonObj) {
                Logger.logDebugTagged("devlog", "-----jsonObj-----" + jsonObj.toString());
                String idSet = DecodePrefs.getDecodeString("key_banner_close", "0000");
                DecodePrefs.putDecodeString("key_banner_close", idSet + "_" + bannerIds);
            }
        });
    }

    /**
     * Closes the dialog opened by handleDialogAction; reached from the 1001 handler after a list
     * update.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Only the first device of the added list is considered, and only when its extension check for
     * 25 passes. Outside Chinese the title is formatted with the device name, and a format failure
     * keeps the plain string; the positive button opens the preset screen for that device.
     */
    private void showPresetDialog(List dataList) {
        final DeviceItem deviceItem = (DeviceItem) dataList.get(0);
        if (!deviceItem.isExtendValid(25, false)) {
            return;
        }
        String title = activity.getString(AppResources.string.dlg_title_preset_pivot_new_access);
        if (!CydedexApp.getLanguageCode().equals("zh")) {
            try {
                title = String.format(activity.getString(AppResources.string.dlg_title_preset_pivot_new_access), deviceItem.getDeviceName());
            } catch (Exception e) {
            }
        }
        DialogUtils.showConfirmDialog(activity, title, AppResources.string.later, AppResources.string.txt_set_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    Intent intent = new Intent(activity, StandardActivity.class);
                    intent.putExtra("extra_fragment", PresetFragment.class);
                    intent.putExtra("device_item", deviceItem);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The list is refetched first in every case, so a cancelled or empty add still refreshes; the
     * preset prompt appears only when the add type extra equals 2.
     */
    private void handleDeviceAddResult(Intent data) {
        fetchDevices();
        if (data == null || !data.hasExtra("devices")) {
            return;
        }
        List addedDevices = (List) data.getSerializableExtra("devices");
        if (data.hasExtra("add_dev_type")) {
            int addEvent = data.getIntExtra("add_dev_type", -1);
            if (addEvent == 2) {
                showPresetDialog(addedDevices);
            }
        }
    }

    /**
     * Maps a banner's sortOrder to an action: 2 to 5 and 13 switch main tabs, 6 to 9, 12 and 14
     * open web pages with tracking parameters appended after "&", 10 opens the store page, 15
     * opens title as a URL, 16 hands title to any app that can view it; 1, 11 and other values do
     * nothing.
     */
    private void onBannerClick(int sortOrder, String title, String subtitle) {
        // The single-argument encode uses the platform default charset, so the space in the source
        // name becomes "+".
        String utmSource = URLEncoder.encode(BrandConfig.getClientPrefix() + "Homepage banner");

        String utm_params = "utm_campaign=" + subtitle + "&utm_source=" + utmSource + "&utm_medium=Referral";
        String extraUrl = "";
        switch (sortOrder) {
            case 1:
                break;
            case 2:
                ((MainActivity) activity).selectTab(1);
                break;
            case 3:
                ((MainActivity) activity).selectTab(2);
                break;
            case 4:
                ((MainActivity) activity).selectTab(MainActivity.meTabIndex);
                break;
            case 5:
                ((MainActivity) activity).selectTabWithQuery(2, 0, subtitle);
                break;
            case 6: {
                extraUrl = "&" + utm_params;
                WebLauncher.openShop(activity, extraUrl);
                break;
            }
            case 7: {
                extraUrl = "&" + utm_params;
                UserPrefs.putUserBoolean("key_new_activity", false);
                WebLauncher.openActivitiesWithPath(activity, extraUrl);
                break;
            }
            case 8: {
                extraUrl = "&" + utm_params;
                WebLauncher.openVouchersWithPath(activity, extraUrl);
                break;
            }
            case 9: {
                extraUrl = "&" + utm_params;
                WebLauncher.openHelpWithPath(activity, extraUrl);
                break;
            }
            case 10: {
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            }
            case 11:
                break;
            case 12: {
                extraUrl = "&" + utm_params;
                openMessageWebWithParams(activity, extraUrl);
                break;
            }
            case 13: {
                ((MainActivity) activity).selectTabWithQuery(2, 2, subtitle);
                break;
            }
            case 14: {
                extraUrl = "&" + utm_params;
                WebLauncher.openUrl(activity, UrlConfig.checkoutUrl() + extraUrl);
                break;
            }
            case 15: {
                if (title.contains("?")) {
                    extraUrl = "&" + utm_params;
                } else {
                    extraUrl = "?" + utm_params;
                }
                WebLauncher.openUrl(activity, title + extraUrl);

                break;
            }
            case 16: {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");

                Uri content_url = Uri.parse(title);
                intent.setData(content_url);
                // Launches only when some installed activity resolves the intent, so a title no
                // app can handle does nothing.
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    startActivity(intent);
                break;
            }
        }
    }

    /**
     * Stops at once on an empty device list; otherwise caches the list, and for non-lite brands
     * shows the bill notice for any device with status 6 and then the cloud-expiry dialog when a
     * status object is present.
     */
    private void fetchCloudStatus() {
        CloudApi.getCloudStatus(null, new CloudApi.CloudStatusCallback() {
            @Override
            public void onCloudStatus(int errorCode, List cloudDeviceItems, CloudStatus cloudStatus, String physicalId) {
                if (cloudDeviceItems == null || cloudDeviceItems.size() <= 0) return;
                CloudDeviceCache.getInstance().setDeviceList(cloudDeviceItems);
                if (BrandConfig.isLiteBrand()) return;

                for (int i = 0; i < cloudDeviceItems.size(); i++) {
                    if (((CloudDeviceItem) cloudDeviceItems.get(i)).status == 6) {
                        Logger.logDebugTagged("devlog", "----bill fail---");
                        // Stored in seconds; 0 means the bill notice has never been shown.
                        long timeLastFailed = DecodePrefs.getStore().getLong("key_last_payment_fail", 0);
                        long now = System.currentTimeMillis() / 1000;
                        // 若是从来没显示过, 或者距离上次显示超过24小时
                        if (timeLastFailed == 0L || (now - timeLastFailed) > 60 * 60 * 24) {
                            // Posted through runOnUi so the visibility change runs on the UI
                            // thread.
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    billNoticeLayout.setVisibility(View.VISIBLE);
                                }
                            });
                            // Written inside the loop, so the first failing device in a result
                            // sets the time and later ones in the same pass see a fresh timestamp.
                            DecodePrefs.getStore().putLong("key_last_payment_fail", System.currentTimeMillis() / 1000);
                        }
                    }
                }
                if (cloudStatus != null) {
                    Logger.logDebugTagged("cloudlog", "--cloud--csSur----:" + cloudStatus.pid + "  " + cloudStatus.day + "   " + cloudStatus.template);
                    showCloudExpireDialog(cloudStatus);
                }
            }
        });
    }

    /**
     * Banner, ad and subscription popup all read the parsed PopInfo, so they run only after a
     * successful request whose body parses.
     */
    private void loadPopInfo() {
        LoginManager.requestPlatformInfo(new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jsonObj) {
                if (ErrorCodes.isSuccess(status)) {
                    if (PopInfo.parseFromJson(jsonObj)) {
                        setupBanner();
                        showAd();
                        checkSubscriptionPopup();
                    }
                }
            }
        });
    }

    /**
     * Opens the notification page in the in-app browser; a null context does nothing.
     */
    public static void openMessageWeb(Context context) {
        Logger.logDebugMessage("---gotoWebMsg----");
        if (context == null) {
            return;
        }
        Intent intentWebView = new Intent(context, WebActivity.class);
        intentWebView.putExtra("extra_fragment", BrowserFragment.class);
        intentWebView.putExtra("load_title", context.getString(AppResources.string.txt_public_msg));
        intentWebView.putExtra("load_url", UrlConfig.notificationUrl());
        context.startActivity(intentWebView);
    }

    /**
     * Same page as openMessageWeb with params appended to the URL as given, so callers supply the
     * leading "&".
     */
    public static void openMessageWebWithParams(Context context, String params) {
        Logger.logDebugMessage("---gotoWebMsg---2-");
        if (context == null) {
            return;
        }
        Intent intentWebView = new Intent(context, WebActivity.class);
        intentWebView.putExtra("extra_fragment", BrowserFragment.class);
        intentWebView.putExtra("load_title", context.getString(AppResources.string.txt_public_msg));
        intentWebView.putExtra("load_url", UrlConfig.notificationUrl() + params);
        context.startActivity(intentWebView);
    }

    /**
     * The container tag records the last slide: 1 shown, 2 hidden, null never slid. A repeat hide
     * is ignored; otherwise the view slides down 300 px over 300 ms without changing its
     * visibility.
     */
    private void hideAdView(final View view) {
        if (adContainer.getTag() != null && (int) adContainer.getTag() == 2) {
            return;
        }
        adContainer.setTag(2);
        if (hideAdAnimator == null) {
            hideAdAnimator = new ObjectAnimator();
            hideAdAnimator = hideAdAnimator.ofFloat(view, "translationY", new float[]{0, 300});
            hideAdAnimator.setDuration(300);
        }
        hideAdAnimator.start();
    }

    /**
     * The null-tag check comes first and short-circuits, so the ad slides back only after a hide
     * has happened and shouldShowAd, which can change preferences, is not called before that.
     */
    private void showAdView(final View view) {
        if (adContainer.getTag() == null || !shouldShowAd()) {
            return;
        }
        if (adContainer.getTag() != null && (int) adContainer.getTag() == 1) {
            return;
        }
        adContainer.setTag(1);
        if (showAdAnimator == null) {
            showAdAnimator = new ObjectAnimator();
            showAdAnimator = showAdAnimator.ofFloat(view, "translationY", new float[]{300, 0});
            showAdAnimator.setDuration(300);
        }
        showAdAnimator.start();
    }

    /**
     * Runs after PopInfo has been parsed. The banner height is half the screen width, so a 1080 px
     * wide screen gives 540 px.
     */
    private void setupBanner() {
        if (banner == null) {
            return;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.getScreenWidth(activity) / 2);
        banner.setLayoutParams(params);

        banner.setOnItemClickListener(new XBanner.OnItemClickListener() {
            @Override
            public void onItemClick(XBanner banner, Object model, View view, int position) {
                Logger.logDebugMessage("click pos:" + position);
                BannerItem item = (BannerItem) model;
                Logger.logDebugMessage("b.redirect:" + item.sortOrder + "   title:" + item.subtitle);
                onBannerClick(item.sortOrder, item.title, item.subtitle);
            }
        });
        // Holds the ids sent through closeBanner; an empty default means nothing has been closed
        // yet.
        String idTAG = DecodePrefs.getDecodeString("key_banner_close", "");
        Logger.logDebugMessage("idTAG:" + idTAG);

        List<PopInfo.Banner> bannerInfos = PopInfo.getBanners();
        boolean isNoShow = false;
        bannerItems.clear();
        for (int i = 0; i < bannerInfos.size(); i++) {
            PopInfo.Banner binfo = bannerInfos.get(i);
            // Substring test against the stored close string; the layout stays visible while at
            // least one banner is not found there.
            isNoShow = isNoShow || !idTAG.contains(binfo.id);
            bannerItems.add(new BannerItem(binfo.url, binfo.redirect, binfo.link, binfo.version, binfo.title));
        }
        // With no server banners isNoShow stays false, so the layout is hidden even though
        // placeholders are added below.
        if (isNoShow) {
            bannerLayout.setVisibility(View.VISIBLE);
        } else {
            bannerLayout.setVisibility(View.GONE);
        }
        // Two local placeholders marked with viewType -99 stand in for an empty list; the second
        // is added only for the main brand.
        if (bannerItems.size() == 0) {
            bannerItems.add(new BannerItem("1", 5, "", -99, ""));
            if (BrandConfig.isMainBrand()) {
                bannerItems.add(new BannerItem("2", 6, "", -99, ""));
            }
        }
        // Auto-play is turned on only with two or more items; a single item stays still.
        if (bannerItems.size() > 1) {
            banner.setAutoPlayAble(true);
        }
        banner.setBannerData(AppResources.layout.layout_fresco_banner_iv_new, bannerItems);
        banner.loadImage(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                MatchImageView iv = view.findViewById(AppResources.id.banner_image_view);
                final BannerItem item = (BannerItem) model;

                // Placeholders carry a key instead of a URL and draw bundled images; an unknown
                // key leaves the view as it was.
                if (item.viewType == -99) {
                    switch (item.imageUrl) {
                        case "1":
                            iv.setImageResource(AppResources.drawable.newbanner1);
                            break;
                        case "2":
                            iv.setImageResource(AppResources.drawable.newbanner2);
                            break;
                    }
                    return;
                }
                // GIF URLs go through Glide to keep the animation; anything else is loaded as a
                // bitmap, cached by URL and then set on the view.
                if (item.imageUrl.endsWith(".gif")) {
                    Glide.with(getContext()).asGif().load(item.imageUrl).into(iv);
                } else {
                    ImageLoader.loadImage(item.imageUrl, new ImageLoadingListener() {
                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (bitmap != null) {
                                bannerBitmapCache.put(item.imageUrl, bitmap);
                                iv.setImageBitmap((Bitmap) bannerBitmapCache.get(item.imageUrl));
                            }
                        }

                        @Override
                        public void onFailure(String error) {

                        }

                        @Override
                        public void onCancelation() {

                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
                }

            }
        });
    }

    /**
     * Starts the spinner and its 10-second timeout before asking the loader, whose result goes
     * through deviceDataCallback.
     */
    private void loadDevices() {
        startRefreshTimer();
        DeviceListLoader.getInstance().createData(2, deviceDataCallback);
    }

    /**
     * Runs after the upgrade screen returns (request 3) and shows the force-upgrade dialog for the
     * first device that is both a forced upgrade and an NVR.
     */
    private void checkNvrUpgradeFromList() {
        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(List devList) {
                if (CommonUtils.isListEmpty(devList)) {
                    return;
                }
                for (int i = 0; i < devList.size(); i++) {
                    final DeviceItem device = (DeviceItem) devList.get(i);
                    if (device.isForceUpgrade() && device.isNvr()) {
                        showUpgradeDialog(device);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Puts modes listed in the saved sort map first, in map-key order, then every other mode in
     * its original order. For example map {0:2, 1:0} with mode types [0, 1, 2] gives sort [2, 0],
     * noSort [1] and the final order [2, 0, 1].
     */
    private void updateModeView() {

        if (!CommonUtils.isListEmpty(modeInfos)) {
            ArrayMap<Integer, Integer> sortModeMap = SortModeCache.loadSortModes();
            if (!CommonUtils.isMapEmpty(sortModeMap)) {
                Collection<Integer> sortModeKeys = sortModeMap.values();
                List<ModeInfo> noSort = new ArrayList<>();
                List<ModeInfo> sort = new ArrayList<>();

                for (ModeInfo info : modeInfos) {
                    if (!sortModeKeys.contains(info.mode_type)) {
                        noSort.add(info);
                    }
                }
                for (int i = 0; i < sortModeMap.size(); i++) {
                    for (ModeInfo info : modeInfos) {
                        if (sortModeMap.get(i) == info.mode_type) {
                            sort.add(info);
                            break;
                        }
                    }
                }
                modeInfos.clear();
                modeInfos.addAll(sort);
                modeInfos.addAll(noSort);
            }
        }

        // Sets the toolbar mode name and icon from the selected mode: type 0 and type 1 each have
        // their own icon, other types share the custom icon; if several are selected, the last one
        // wins.
        if (modeInfos != null) {
            for (ModeInfo info : modeInfos) {
                Logger.logDebugTagged("Modeinfo", "mode name:" + info.mode_name + " isselect:" + info.isSelect);
                if (info.isSelect) {
                    modeNameText.setText(info.mode_name);
                    if (info.mode_type == 0) {
                        modeIcon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_on_new);
                    } else if (info.mode_type == 1) {
                        modeIcon.setImageResource(AppResources.drawable.icon_home_scene_mode_away_off_new);
                    } else {
                        modeIcon.setImageResource(AppResources.drawable.icon_home_scene_mode_custom_on);
                    }
                }
            }
        }

        // The adapter is created once, on the first call, and is also handed to the refresh
        // layout; later calls only give it the new list.
        if (sceneModeAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            sceneRecyclerView.setLayoutManager(layoutManager);
            sceneModeAdapter = new SceneModeAdapter(getContext(), modeInfos);
            refreshLayout.setScenceAdapter(sceneModeAdapter);

            sceneRecyclerView.setAdapter(sceneModeAdapter);
        } else {
            sceneModeAdapter.setModes(modeInfos);
        }

        // Scrolls the strip to the first selected mode so it is visible.
        if (modeInfos != null && modeInfos.size() > 0) {
            for (int i = 0; i < modeInfos.size(); i++) {
                ModeInfo info = modeInfos.get(i);
                if (info.isSelect) {
                    sceneRecyclerView.scrollToPosition(i);
                    return;
                }
            }
        }

    }

    /**
     * Refreshes cloud status first, then reloads the list from the network. On success it goes
     * through the same 1001 path as loadDevices; on failure it only ends the pull with code 1,
     * leaving deviceItems unchanged.
     */
    private void fetchDevices() {
        fetchCloudStatus();
        DeviceListLoader.getInstance().createDataFromNet(2, new DeviceListLoader.ResultCallback() {
            @Override
            public void onResult(int errcode, List dataList, String physicalId) {
                if (ErrorCodes.isSuccess(errcode)) {
                    if (deviceItems == null) {
                        deviceItems = new ArrayList();
                    } else {
                        deviceItems.clear();
                    }
                    if (dataList != null) {
                        deviceItems.addAll(dataList);
                    }
                    Message msg = Message.obtain();
                    msg.what = 1001;
                    msg.obj = physicalId;
                    handler.sendMessage(msg);
                } else {
                    refreshLayout.finishRefresh(1);

                }
            }
        });
        if (BrandConfig.isMainBrand()) {
            LoginManager.requestCloudStatus(null);
        }
    }

    private List bannerItems = new ArrayList<BannerItem>();

    /**
     * A null result keeps the previous modes; a non-null one replaces them in place, whatever
     * errCode is, before the view is rebuilt.
     */
    private void loadModes() {
        LoginManager.requestModeInfos(new MomentCallbacks.ListListener() {
            @Override
            public void onResult(int errCode, List modes) {
                if (modes != null) {
                    if (modeInfos == null) {
                        modeInfos = new ArrayList();
                    }
                    modeInfos.clear();
                    modeInfos.addAll(modes);
                    updateModeView();
                }
            }
        });
    }

    /**
     * Once key_home_cloud_expire is true the dialog never shows. Type 0 shows at most once per 24
     * hours and other types at most once per 5 days (432000000 ms). The time is saved before the
     * template check, so a status with no template still uses up its window.
     */
    private void showCloudExpireDialog(CloudStatus cstStatus) {
        boolean isShow = UserPrefs.getUserBoolean("key_home_cloud_expire", false);
        if (isShow) return;
        if (cstStatus.type == 0) {
            long timeLastFailed = UserPrefs.getUserLong("key_home_cloud_expire_time_end", 0);
            long now = System.currentTimeMillis();
            if (now - timeLastFailed < 24 * 60 * 60 * 1000)
                return;//this dialog only show once in a day
            UserPrefs.putUserLong("key_home_cloud_expire_time_end", now);
        } else {
            long timeLastFailed = UserPrefs.getUserLong("key_home_cloud_expire_time_pls", 0);
            long now = System.currentTimeMillis();
            if (now - timeLastFailed < 5 * 24 * 60 * 60 * 1000)
                return;//this dialog only show once in five days
            UserPrefs.putUserLong("key_home_cloud_expire_time_pls", now);
        }
        if (!TextUtils.isEmpty(cstStatus.template)) {
            String id = "";
            // Joins the ids with "-": ["A", "B", "C"] becomes "A-B-C".
            for (int i = 0; i < cstStatus.pid.size(); i++) {
                if (id == "") {
                    id = cstStatus.pid.get(i);
                } else {
                    id = id + "-" + cstStatus.pid.get(i);
                }
            }
            String target = UrlConfig.baseUrl() + cstStatus.template + "?physical_id=" + id + "&days=" + cstStatus.day;
            Logger.logDebugMessage("showCloudWeb url:" + target);
            HomeWebCustomDlg dlg = new HomeWebCustomDlg(getActivity(), target, false);
            dlg.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
    }

    private void showDeviceAlarmDialog(final String physicalId) {
        // Waits 2000 ms after the list update and then looks the device up asynchronously; an
        // unknown id returns null and shows nothing.
        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                DeviceManager.getInstance().getDeviceAsync(physicalId, new DeviceManager.DeviceItemCallback() {
                    @Override
                    public void onDevice(final DeviceItem devItem) {
                        if (devItem != null) {
                            // Any dialog still open for the same device is dismissed and dropped
                            // so only one dialog per device stays on screen.
                            if (dialogMap != null && dialogMap.size() > 0) {
                                if (dialogMap.containsKey(devItem.physical_id)) {
                                    Dialog dialog = (Dialog) dialogMap.get(devItem.physical_id);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    dialogMap.remove(devItem.physical_id);
                                }
                            }
                            // The first button runs action 3 and the second action 4; each click
                            // closes its dialog and removes the map entry.
                            Dialog dialog = DialogUtils.showShareInviteDialog(activity, devItem, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleDialogAction(devItem, 3);
                                    dialogMap.remove(devItem.physical_id);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    handleDialogAction(devItem, 4);
                                    dialogMap.remove(devItem.physical_id);
                                }
                            });
                            if (dialogMap == null) {
                                dialogMap = new HashMap();
                            }
                            dialogMap.put(devItem.physical_id, dialog);
                        }
                    }
                });
            }
        }, 2000);
    }

    /**
     * Called from onResume. The popup appears once: when the flag is set and the stored time is 0
     * or less, the flag is cleared before the dialog opens, and an empty URL uses up the flag
     * without showing anything.
     */
    private void showHomePopup() {
        boolean isShow = UserPrefs.getUserBoolean("key_show_home_main_popup", false);
        if (isShow) {
            int popupTime = UserPrefs.getUserInt("key_show_home_main_popup_time", 0);
            if (popupTime <= 0) {
                UserPrefs.putUserBoolean("key_show_home_main_popup", false);
                String popupUrl = UserPrefs.getUserString("key_show_home_main_popup_url", "");
                if (!TextUtils.isEmpty(popupUrl)) {
                    HomeWebCustomDlg dlg = new HomeWebCustomDlg(getActivity(), popupUrl, false);
                    dlg.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Posts event 308 on dismiss; 308 is also a code that this fragment's
                            // onEventMessage answers with fetchDevices.
                            NavigationHelper.openPlayer(new EventMessage(308));

                        }
                    });
                }
            }
        }
    }

    /**
     * Only one upgrade dialog is shown at a time. Confirming closes it and starts the upgrade; on
     * success the upgrade screen opens for request 3, whose result runs checkNvrUpgradeFromList,
     * and on failure a toast shows the error text.
     */
    private void showUpgradeDialog(final DeviceItem device) {
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        updateDialog = DialogUtils.showForceUpgradeDialog(activity, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                DeviceManager.getInstance().startUpgrade(device, new MomentCallbacks.ResultListener() {
                    @Override
                    public void onResult(int status) {
                        if (ErrorCodes.isSuccess(status)) {
                            updateDialog.dismiss();
                            updateDialog = null;
                            Intent intent = new Intent(activity, UpdateDeviceActivity.class);
                            intent.putExtra("device_item", device);
                            startActivityForResult(intent, 3);
                        } else {
                            ToastUtils.showShortToast(ErrorCodes.getErrorMessage(status));
                        }

                    }
                });
            }
        });
    }

    /**
     * Uses views found in initView. updateModeView is posted so it runs after the strip is laid
     * out; on first show modeInfos is usually still null, so this mainly builds the empty adapter.
     */
    @Override
    protected void initFirstShow(Bundle savedInstanceState) {
        if (BrandConfig.isPartnerBrand()) {
            titleWeatherText.setText("Brightfield");
        } else {
            titleWeatherText.setText(ToastUtils.getStringRes(AppResources.string.welcome_home));
        }

        sceneRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                updateModeView();
            }
        });

        // The adapter gets the deviceItems reference, so later in-place refills show after
        // notifyDataSetChanged.
        deviceAdapter = new DeviceListAdapter(getContext(), deviceItems);
        deviceList.setAdapter(deviceAdapter);

        refreshLayout.setListView(deviceList);
        refreshLayout.setDevAdapter(deviceAdapter);

        // Loads through the loader first, then goes to the network 300 ms later via fetchDevices.
        loadDevices();

        deviceList.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchDevices();
            }
        }, 300);

        // 5 秒 检测新模式
        handler.sendEmptyMessageDelayed(1002, 1000 * 5);
    }

    /**
     * Calling this can change preferences: when key_main_ad_same is false it is set back to true
     * and this call returns true, so that case shows the ad once; otherwise the result is
     * key_main_ad_frist, which defaults to true.
     */
    public boolean shouldShowAd() {
        if (!UserPrefs.userPrefs().getBoolean("key_main_ad_same", true)) {
            UserPrefs.putUserBoolean("key_main_ad_same", true);
            return true;
        } else {
            if (UserPrefs.userPrefs().getBoolean("key_main_ad_frist", true)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Marks the ad as seen so shouldShowAd returns false later, then switches the main screen to
     * tab 2.
     */
    public void onAdClick() {
        UserPrefs.putUserBoolean("key_main_ad_frist", false);
        hideAd();
        ((MainActivity) getActivity()).selectTab(2);
    }

    /**
     * Stops a playing GIF before hiding, so the animation does not keep running while hidden.
     */
    public void hideAd() {
        if (adController != null && adController.getAnimatable() != null) {
            adController.getAnimatable().stop();
        }
        adContainer.setVisibility(View.GONE);
    }

    /**
     * Only posts 1004, so it can be called from any thread.
     */
    public void hideLoading() {
        handler.sendEmptyMessage(1004);
    }

    /**
     * Hides first to reset the container and any running GIF, then shows the stored ad URL; an
     * empty URL leaves it hidden. GIFs use a Fresco controller with autoplay, other images go
     * through ImageLoader.
     */
    public void showAd() {
        if (shouldShowAd()) {
            hideAd();
            final String url = UserPrefs.userPrefs().getString("key_main_ad_url", "");
            int adTime = UserPrefs.userPrefs().getInt("key_main_ad_time", 0);
            if (!TextUtils.isEmpty(url)) {
                adContainer.setVisibility(View.VISIBLE);
                if (url.endsWith(".gif")) {
                    adController = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true).setUri(url).build();
                    adImage.setController((AbstractDraweeController) adController);
                } else {
                    ImageLoader.setViewImage(url, adImage);
                }
                // The stored time is in seconds: 5 gives a 5000 ms delay, after which the ad hides
                // and is marked as seen. This local handler shadows the field.
                if (adTime > 0) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            UserPrefs.putUserBoolean("key_main_ad_frist", false);
                            hideAd();
                        }
                    };
                    handler.postDelayed(runnable, adTime * 1000);
                }
            }
        }
    }

    /**
     * Reports all device versions to the server and shows the force-upgrade dialog for the first
     * device in the reply that is both a forced upgrade and an NVR.
     */
    public void checkNvrUpgrade() {
        DeviceManager.getInstance().reportAllVersions(new DeviceManager.ResultListCallback() {
            @Override
            public void onResult(int status, List list) {
                if (!ErrorCodes.isSuccess(status) || CommonUtils.isListEmpty(list)) {
                    return;
                }
                if (list.size() <= 0) {
                    return;
                }
                for (int i = 0; i < list.size(); i++) {
                    final DeviceItem device = (DeviceItem) list.get(i);
                    if (device.isForceUpgrade() && device.isNvr()) {
                        showUpgradeDialog(device);
                        break;
                    }
                }
            }
        });
    }

    public void refreshDeviceAdapter() {
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * The loading dialog opened here is closed by dismissLoading when the next 1001 message runs.
     * The list is refetched whatever the outcome, and a toast reports success or failure.
     */
    protected void handleDialogAction(final DeviceItem dev, final int action) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceManager.getInstance().setOwnership(dev, action, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int status) {
                fetchDevices();
                if (ErrorCodes.isSuccess(status)) {
                    ToastUtils.showShortToastRes(AppResources.string.errcode_100100074);
                } else {
                    ToastUtils.showShortToastRes(AppResources.string.errcode_100100107);
                }

            }
        });
    }

    /**
     * Shown when the server version is above the stored one, which defaults to -1 so any version 0
     * or higher shows on first run, and the link is non-empty; the version is stored so each
     * version shows once.
     */
    public void checkSubscriptionPopup() {
        int lastVersion  = UserPrefs.userPrefs().getInt("key_main_subscrible_version", -1);
        if (PopInfo.getMainBotad().version > lastVersion && !TextUtils.isEmpty(PopInfo.getMainBotad().link)) {
            new SubscribeTipDialog(getContext()).show();
            UserPrefs.userPrefs().putInt("key_main_subscrible_version", PopInfo.getMainBotad().version);
        }
    }

    /**
     * Request codes: 5 returns from adding a device, 4 from scene modes, 3 from the upgrade
     * screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                handleDeviceAddResult(data);
                break;
            case 4:
                loadModes();
                break;
            case 3: {
                checkNvrUpgradeFromList();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.id.mIv_back) {
            startActivity(new Intent(getContext(), HomeActivity.class));
            return;
        }
        if (v.getId() == AppResources.id.ll_weather) {
            // A tap while the list is being pulled is ignored, so a drag that ends on the weather
            // view does not open settings.
            if (refreshLayout.pullDistance > 0) {
                return;
            }
            Intent addIntent = new Intent(activity, HomeSettingActivity.class);
            activity.startActivity(addIntent);
        } else if (v.getId() == AppResources.id.rl_mode) {
            boolean setVisi = false;
            // Needs modeInfos to be non-null, that is, modes loaded. The settings entry with type
            // 1001 is appended only when missing, so it is added once and stays in the list until
            // the next mode load replaces it.
            for (ModeInfo info : modeInfos) {
                if (info.mode_type == 1001) {
                    setVisi = true;
                }
            }
            if (!setVisi) {
                ModeInfo mode = new ModeInfo();
                mode.isSelect = false;
                mode.mode_type = 1001;
                mode.mode_name = getString(AppResources.string.txt_setting_item_mode_settings);
                modeInfos.add(mode);
            }
            Logger.logDebugMessage("--mModeInfos--:" + modeInfos.size());

            ModePopupWnd popup = new ModePopupWnd(getContext(), findView(AppResources.id.rl_tb), modeInfos, this);
            popup.show();

        } else if (v.getId() == AppResources.id.container_scene_mode) {
            SceneModeActivity.launch(this, activity, 4);
        } else if (v.getId() == AppResources.id.container_dev_mgr) {
            Intent intent = new Intent(activity, StandardActivity.class);
            intent.putExtra("extra_fragment", DeviceSortFragment.class);
            // Started from the activity with code 1, so the result goes to the activity and not to
            // this fragment's onActivityResult.
            activity.startActivityForResult(intent, 1);
        } else if (v.getId() == AppResources.id.ll_no_devices) {
            AddDeviceActivity.launch(HomeFragment.this, activity, 5);
        } else if (v.getId() == AppResources.id.mIv_add) {
            if (refreshLayout.pullDistance > 0) {
                return;
            }
            AddDeviceActivity.launch(HomeFragment.this, activity, 5);
        } else if (v.getId() == AppResources.id.mIv_msg) {
            // Zeroing the count also fires onSharedPreferenceChanged, which hides the container
            // again.
            UserPrefs.userPrefs().putInt("key_unread_msg_number", 0);
            msgContainer.setVisibility(View.GONE);
            openMessageWeb(getActivity());
        } else if (v.getId() == AppResources.id.mRl_AD) {
            onAdClick();
        } else if (v.getId() == AppResources.id.mIv_AD) {
            UserPrefs.putUserBoolean("key_main_ad_frist", false);
            hideAd();
        } else if (v.getId() == AppResources.id.rl_notice) {
            if (!TextUtils.isEmpty(latestVersion)) {
                checkGooglePlayVersion(latestVersion);
            }
        } else if (v.getId() == AppResources.id.iv_close_notice) {
            noticeLayout.setVisibility(View.GONE);
        } else if (v.getId() == AppResources.id.rl_notice_bill) {
            billNoticeLayout.setVisibility(View.GONE);
            WebLauncher.openPaymentMethods(getContext());
        } else if (v.getId() == AppResources.id.iv_close_notice_bill) {
            billNoticeLayout.setVisibility(View.GONE);
        } else if (v.getId() == AppResources.id.iv_close_banner) {
            if (bannerLayout != null) {
                bannerLayout.setVisibility(View.GONE);
            }
            // Joins every current banner id with commas, for example ids 12 and 15 become "12,15",
            // so closing hides all banners and not just the visible one.
            StringBuilder builder = new StringBuilder();
            List<PopInfo.Banner> bannerInfos = PopInfo.getBanners();
            for (int i = 0; i < bannerInfos.size(); i++) {
                PopInfo.Banner binfo = bannerInfos.get(i);
                builder.append(binfo.id);
                if (i != bannerInfos.size()-1) builder.append(",");
            }
            HomeFragment.closeBanner(builder.toString());
        }
    }

    /**
     * The listener lasts for the fragment's whole life, not just while its view exists, and
     * onDestroy removes it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (UserPrefs.userPrefs() != null) {
            SharedPreferences prefs = UserPrefs.userPrefs().getPreferences();
            if (prefs != null) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UserPrefs.userPrefs() != null) {
            SharedPreferences prefs = UserPrefs.userPrefs().getPreferences();
            if (prefs != null) {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        // The bitmap cache is static, so clearing it here also empties it for any other instance.
        bannerBitmapCache.clear();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the screen is not in front.
        LocationHelper.getInstance(getActivity()).stopLocationUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the mode strip so a mode chosen on another screen shows when returning.
        if (sceneRecyclerView != null) {
            RecyclerView.Adapter adapter = sceneRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Resets both pull flags because a horizontal drag on the strip may have turned pulling
        // off before the screen was left.
        refreshLayout.pullEnabled = true;
        refreshLayout.atListTop = true;
        showHomePopup();

    }

    /**
     * Exceptions are swallowed, including one from a null key. The current scene key reloads
     * modes, the alarm key clears every unread badge once the stored alarm data is empty, and the
     * unread-message key only hides the message icon when the count drops to 0 or less and never
     * shows it.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            if (key.equals("key_current_scene_mode")) {
                loadModes();
            } else if (key.equals("key_alarm_info")) {
                String alarmJson = UserPrefs.getUserString("key_alarm_info", null);
                if (!TextUtils.isEmpty(alarmJson)) {
                    return;
                }
                if (deviceItems != null) {
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
            } else if (key.equals("key_unread_msg_number")) {
                int unreadCount = UserPrefs.userPrefs().getInt("key_unread_msg_number", 0);
                if (unreadCount <= 0) {
                    msgContainer.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Finds every view, inflates the header with no parent and adds it to the device list, then
     * wires click, scroll and drag listeners. loadPopInfo starts after the banner views are found
     * because setupBanner writes to them.
     */
    @Override
    protected void initView() {
        ImmersionBar.setTitleBar(getActivity(), getToolbar());
        setTitle("");
        refreshLayout = (PullToRefreshLayout) findView(AppResources.id.swipe_refresh_layout);
        weatherView = findView(AppResources.id.ll_weather);
        titleWeatherText = (TextView) findView(AppResources.id.tv_title_weather);
        subtitleText = (TextView) findView(AppResources.id.tv_sub_title_location);
        loadingIcon = (ImageView) findView(AppResources.id.mIv_loading);
        addIcon = (ImageView) findView(AppResources.id.mIv_add);
        msgIcon = (ImageView) findView(AppResources.id.mIv_msg);
        msgContainer = (RelativeLayout) findView(AppResources.id.rlt_msg);
        msgCountText = (TextView) findView(AppResources.id.mTv_msg);
        // The count text starts hidden; only the container's visibility depends on the stored
        // unread count.
        msgCountText.setVisibility(View.GONE);
        adContainer = (RelativeLayout) findView(AppResources.id.mRl_AD);
        adImage = (SimpleDraweeView) findView(AppResources.id.mIv_ad);
        adCloseIcon = (ImageView) findView(AppResources.id.mIv_AD);
        noticeLayout = (LinearLayout) findView(AppResources.id.rl_notice);
        noticeCloseIcon = (ImageView) findView(AppResources.id.iv_close_notice);
        billNoticeLayout = (LinearLayout) findView(AppResources.id.rl_notice_bill);
        billNoticeCloseIcon = (ImageView) findView(AppResources.id.iv_close_notice_bill);
        modeNameText = (TextView) findView(AppResources.id.tv_mode);
        modeIcon = (ImageView) findView(AppResources.id.iv_mode_icon);
        int msgCount = UserPrefs.userPrefs().getInt("key_unread_msg_number", 0);
        if (msgCount <= 0) {
            msgContainer.setVisibility(View.GONE);
        }

        View headerView = LayoutInflater.from(activity).inflate(AppResources.layout.header_home_device, null);

        sceneModeView = headerView.findViewById(AppResources.id.container_scene_mode);
        sceneRecyclerView = headerView.findViewById(AppResources.id.scene_mode);
        devMgrView = headerView.findViewById(AppResources.id.container_dev_mgr);
        noDevicesLayout = headerView.findViewById(AppResources.id.ll_no_devices);
        banner = headerView.findViewById(AppResources.id.banner);
        bannerLayout = headerView.findViewById(AppResources.id.fl_banner);
        adCloseBannerIcon = headerView.findViewById(AppResources.id.iv_close_banner);
        adCloseBannerIcon.setOnClickListener(this);
        loadPopInfo();


        deviceList = (DeviceListView) findView(AppResources.id.dev_list);
        deviceList.addHeaderView(headerView);
        refreshLayout.setOnRefreshListener(refreshListener);
        noDevicesLayout.setOnClickListener(this);
        weatherView.setOnClickListener(this);
        sceneModeView.setOnClickListener(this);
        devMgrView.setOnClickListener(this);
        msgIcon.setOnClickListener(this);
        adCloseIcon.setOnClickListener(this);
        adContainer.setOnClickListener(this);
        addIcon.setOnClickListener(this);
        noticeLayout.setOnClickListener(this);
        noticeCloseIcon.setOnClickListener(this);
        billNoticeLayout.setOnClickListener(this);
        billNoticeCloseIcon.setOnClickListener(this);
        if (BrandConfig.isLiteBrand()) {
            findView(AppResources.id.mIv_back).setOnClickListener(this);
        }
        // Scrolling the list down slides the ad back in and scrolling up slides it out; see
        // showAdView and hideAdView for the tag rules.
        deviceList.setOnScrollListener(new DeviceListView.OnScrollChange() {
            @Override
            public void ScrollDown() {
                showAdView(adContainer);

            }

            @Override
            public void ScrollUp() {
                hideAdView(adContainer);
            }
        });
        // Lets a horizontal drag on the mode strip turn off the list's pull-to-refresh and switch
        // mode clicks on and off, so one gesture is not read as both.
        sceneRecyclerView.setCannPullListener(new TouchableRecyclerView.CannPullListener() {
            @Override
            public void checking(boolean enabled) {
                sceneModeAdapter.enabled = enabled;
            }

            @Override
            public void disable() {
                refreshLayout.pullEnabled = false;
            }

            @Override
            public void enable() {
                refreshLayout.pullEnabled = true;
                refreshLayout.atListTop = true;
            }
        });
        sceneRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once the strip stops, clicks and pulling are turned back on; while it scrolls,
                // mode clicks stay off.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    sceneModeAdapter.enabled = true;
                    refreshLayout.pullEnabled = true;
                    refreshLayout.atListTop = true;
                } else {
                    sceneModeAdapter.enabled = false;
                }
            }
        });
    }

    @Override
    protected boolean needsTitleBar() {
        return true;
    }

    /**
     * Shows the spinner and replaces any earlier timer, so only the newest 10-second timeout posts
     * 1004; the timer runs on its own thread and reaches the views only through the handler.
     */
    public void startRefreshTimer() {
        handler.sendEmptyMessage(1003);
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
        refreshTimer = new Timer();

        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1004);
            }
        };
        refreshTimer.schedule(refreshTimerTask, 10 * 1000);
    }

    // a tab of the main screen (like the Me tab): the toolbar has no back arrow
    @Override
    protected boolean showBackButton() {
        return false;
    }

    /**
     * Returning false makes the base class load this fragment as soon as it is created instead of
     * waiting until it is shown.
     */
    @Override
    protected boolean isLazyLoad() {
        return false;
    }

    protected boolean keepAliveOnPause() {
        return false;
    }

    public boolean allowRefresh() {
        return false;
    }

    /**
     * Inflated with no parent; the base class places the returned view.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_home_device, null);
    }

    /**
     * Codes 8, 25, 100, 333 and 338 reload through the loader with the spinner; 13, 20, 101, 212,
     * 308 and 415 fetch from the network; 332 picks by arg1; the rest update badges, the adapter,
     * modes, the subtitle or the update notice.
     */
    @Override
    protected void onEventMessage(EventMessage msg) {
        super.onEventMessage(msg);
        switch (msg.what) {
            case 8: {
                loadDevices();
                break;
            }
            case 13:
            case 20:
            case 212: {
                fetchDevices();
                break;
            }
            case 322: {
                // Clears every unread badge in the current list and redraws it without fetching.
                if (deviceItems != null) {
                    for (DeviceItem item : deviceItems) {
                        item.no_read_num = 0;
                    }
                    deviceAdapter.setDevices(deviceItems);
                    deviceAdapter.notifyDataSetChanged();
                }
                break;
            }
            case 338: {
                loadDevices();
                break;
            }
            case 400: {
                refreshDeviceAdapter();
                break;
            }
            case 415: {
                fetchDevices();
                break;
            }
            case 420: {
                latestVersion = (String) msg.obj;

                int compareCurrent = CommonUtils.compareVersions(latestVersion, "7.0.0.7");
                int count = DecodePrefs.getStore().getInt("key_last_update_count", 0);

                String lastShowVersion = DecodePrefs.getStore().getString("key_last_update_version", "");
                int compareLast = 0;
                if (!TextUtils.isEmpty(lastShowVersion)) {
                    compareLast = CommonUtils.compareVersions(lastShowVersion, "7.0.0.7");
                }
                long lastShowTime = DecodePrefs.getStore().getLong("key_last_update_time", 0);
                long now = System.currentTimeMillis() / 1000;

                boolean isSevenDayAgo = false;
                if (lastShowTime > 0) {
                    long diff = now - lastShowTime;
                    // 7 * 24 * 60 * 60 = 604800 seconds; with no stored time this stays false.
                    isSevenDayAgo = diff > 7 * 24 * 60 * 60;
                }

                // First showing: nothing stored yet and a newer version exists, so the notice
                // shows and the count goes from 0 to 1.
                if (TextUtils.isEmpty(lastShowVersion) && compareCurrent > 0) {
                    // 完全没有显示过
                    if (lastShowTime == 0) {
                        Logger.logDebug();
                        noticeLayout.setVisibility(View.VISIBLE);
                        count += 1;
                        DecodePrefs.getStore().putLong("key_last_update_time", now);
                        DecodePrefs.getStore().putString("key_last_update_version", "7.0.0.7");
                        DecodePrefs.getStore().putInt("key_last_update_count", count);
                    }
                }

                // Count trace: the first showing stores 1, later showings after 7 days store 2 and
                // then 3, and at 3 the count is no longer below 3, so the notice shows three times
                // in all.
                if (isSevenDayAgo) {
                    // 版本相同，
                    if (compareLast == 0) {
                        // 有新版本
                        if (compareCurrent > 0) {
                            // 最多显示3次
                            if (count < 3) {
                                Logger.logDebug();
                                noticeLayout.setVisibility(View.VISIBLE);
                                DecodePrefs.getStore().putLong("key_last_update_time", now);
                                DecodePrefs.getStore().putString("key_last_update_version", "7.0.0.7");
                                DecodePrefs.getStore().putInt("key_last_update_count", count + 1);
                            }
                        }
                    }
                }

                // A stored version lower than the fixed one shows the notice again and resets the
                // count to 0, starting the three-showing limit over.
                if (compareLast < 0) {
                    // 有新版本
                    if (compareCurrent > 0) {
                        Logger.logDebug();
                        noticeLayout.setVisibility(View.VISIBLE);
                        DecodePrefs.getStore().putLong("key_last_update_time", now);
                        DecodePrefs.getStore().putString("key_last_update_version", "7.0.0.7");
                        DecodePrefs.getStore().putInt("key_last_update_count", 0);
                    }
                }
                break;
            }
            case 25: {
                loadDevices();
                break;
            }
            case 26: {
                updateModeView();
                break;
            }
            case 100: {
                loadDevices();
                break;
            }
            case 101: {
                fetchDevices();
                break;
            }
            case 307: {
                loadModes();
                break;
            }
            case 308: {
                fetchDevices();
                break;
            }
            case 332: {
                // arg1 equal to 1 uses the loader path with the spinner; any other value goes
                // straight to the network.
                if (msg.arg1 != 1) {
                    fetchDevices();
                } else {
                    loadDevices();
                }
                break;
            }
            case 333: {
                loadDevices();
                break;
            }
            case 417: {
                // Passes the subtitle text to the handler as 1005 so the TextView is updated on
                // the handler's thread.
                Message data = handler.obtainMessage();
                data.what = 1005;
                data.obj = msg.obj;
                handler.sendMessage(data);
                break;
            }
            case 418: {
                // Forwards the payload to the handler under code 1006.
                Message data = handler.obtainMessage();
                data.what = 1006;
                data.obj = msg.obj;
                handler.sendMessage(data);
                break;
            }
        }
    }

}
