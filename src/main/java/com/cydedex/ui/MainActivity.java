/*
 * Hosts the logged-in home screen: a bottom bar of four or five tabs, each tied by index to one
 * fragment and switched by hiding the current fragment and adding or showing the target. onCreate
 * registers receivers, selects tab 0, may show the force-upgrade dialog and routes a pushed alarm
 * from the launch intent. initViewsAndEvents builds the tab and fragment arrays, which must exist
 * before any tab is selected. Pushed alarms branch by alarm_type to urgent, doorbell, live-play,
 * irrigation, redirect or AlarmRouteCallback paths. Tab red dots follow two preference stores, and
 * the static upgradeHandler feeds download progress into the upgrade dialog.
 */
package com.cydedex.ui;

import com.cydedex.ui.sensor.irrigation.IrrigationHistoryActivity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.request.AppRequest;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.library.base.ActivityStack;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devset.EmergencyFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.media.DoorbellCameraPlayActivity;
import com.cydedex.ui.service.UpgradeService;

import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import account.ContactDao;
import account.DeviceManager;
import account.LoginManager;

import alert.home.AlarmListFragment;
import app.api.OpReporter;
import app.api.OrderApi;
import app.browser2.BrowserFragment2;
import app.database.DatabaseHelper;
import discovery.play.DiscoveryFragment;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.home.HomeFragment;
import app.http.ErrorCodes;
import app.http.FileDownloader;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.me.MeFragment;
import notification.AppBroadcastReceiver;
import app.playback2.BaseDeviceActivity;
import app.playback2.CameraPlayLauncher;
import app.prefs.DecodePrefs;
import app.prefs.UserPrefs;
import app.push.CydedexReceiver;
import app.push.OldPlatformReceiver;
import app.upload.UploadManager2;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.GoogleVersionChecker;
import app.util2.PermissionHelper;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback, SharedPreferences.OnSharedPreferenceChangeListener {

    // Fragments shown by the bottom tabs, in tab order
    private Fragment[] tabFragments;
    // Tab views, in the same order as the fragments
    private View[] tabViews;
    // Bottom tab buttons
    private RadioItemView homeTab;
    private RadioItemView eventTab;
    private RadioItemView discoveryTab;
    private RadioItemView meTab;

    /**
     * The store and disk tabs become visible only for the store brand, which hides the discovery
     * tab in their place.
     */
    private RadioItemView storeTab;
    private RadioItemView diskTab;

    /** The header and bottom-bar containers that a home page animates into view. */
    public View mFlContainerTop;
    public View mFlContainerBottom;

    // Receives force-offline, chat and friend-list broadcasts
    private BroadcastReceiver refreshReceiver;
    // WiFi multicast lock to keep the radio active for UDP broadcast
    private WifiManager.MulticastLock multicastLock;
    // Connectivity change and token-invalid receiver
    private CydedexReceiver connectivityReceiver;
    // Connectivity change and token-invalid receiver of the old platform
    private OldPlatformReceiver networkStateReceiver;
    // Current bottom tab index, -1 = uninitialized
    private int currentTab = -1;
    // Receiver for notification broadcasts
    private AppBroadcastReceiver packageReceiver = null;
    // One day in milliseconds
    private final int oneDayMillis;
    // Progress bar shown during force-upgrade download
    private static ProgressBar upgradeProgressBar;
    // Upgrade action button in force-upgrade dialog
    private static Button upgradeButton;
    // Static handler for receiving upgrade progress/status updates from the background service
    public static Handler upgradeHandler = new Handler() {
        // The no-argument Handler constructor runs during static initialization, so messages
        // dispatch on the looper of the thread that loads MainActivity. Each case null-checks the
        // static views because they exist only after showForceUpgradeDialog inflates them, and
        // onDestroy may clear them.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Progress update during download
                case 1:
                    if (upgradeProgressBar != null) {
                        upgradeProgressBar.setProgress(msg.arg1);
                    }
                    break;
                // Download failed
                case 2:
                    if (upgradeButton != null) {
                        // The download listener set in showForceUpgradeDialog stays attached, so
                        // the next click repeats the version check and download.
                        upgradeButton.setText(AppResources.string.force_upgrade_try_again);
                        upgradeButton.setEnabled(true);
                    }
                    break;
                // Download complete, APK file URI available
                case 3:
                    // Save the completed APK file reference for later launch
                    final Uri uriFile = (Uri) msg.obj;
                    if (upgradeButton != null) {
                        upgradeButton.setText(AppResources.string.force_upgrade_start_install);
                        upgradeButton.setEnabled(true);
                        // Launch package installer when user clicks the button
                        upgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clearing the flag stops showForceUpgradeDialog from opening the
                                // dialog on later launches.
                                UserPrefs.putUserBoolean("key_force_upgrade", false);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Set the downloaded file as the content URI and APK MIME type
                                intent.setDataAndType(uriFile, "application/vnd.android.package-archive");
                                // started from the application context, for an installer that reads the content uri
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                CydedexApp.getContext().startActivity(intent);
                            }
                        });
                    }
                    break;

                default:
                    // Ignore unknown message types
                    break;
            }
        }
    };
    private ContactDao serviceManager;

    public MainActivity() {
        // 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int (limit about 2.1 billion).
        oneDayMillis = 86400000;
    }

    /**
     * Fetches ContactDao.getInstance() on first use and caches it; setupRuntime is the only caller
     * in this class.
     */
    private ContactDao getServiceManager() {
        if (serviceManager == null) {
            serviceManager = ContactDao.getInstance();
        }
        return serviceManager;
    }

    // -----------------------------------------------------------------------
    // Alarm/push handling
    // -----------------------------------------------------------------------

    private void openWebPage(String path) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", getString(AppResources.string.txt_public_msg));
        intent.putExtra("load_url", UrlConfig.notificationUrl() + path);
        startActivity(intent);
    }

    /**
     * Loads all devices asynchronously and looks up the one whose physical_id equals the alarm's
     * dev_id. A calling doorbell alarm (isCalling) opens the doorbell player with call_state 1.
     * Any other doorbell alarm for a known device opens the event list. A null list or no match
     * does nothing.
     */
    private void handleDoorbellAlarm(final PushAlarmInfo alarm) {
        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(List items) {
                if (items != null) {
                    DeviceItem device = null;
                    for (Object obj : items) {
                        DeviceItem item = (DeviceItem) obj;
                        if (alarm.dev_id.equals(item.physical_id)) {
                            device = item;
                            break;
                        }
                    }
                    if (device != null) {
                        // The matched item is marked online before either branch hands it on.
                        device.device_online = 1;
                    }
                    if (device != null && alarm.isCalling()) {
                        Logger.logDebug();
                        Intent intent = new Intent(MainActivity.this, DoorbellCameraPlayActivity.class);
                        intent.putExtra("device_item", device);
                        intent.putExtra("call_state", 1);
                        MainActivity.this.startActivity(intent);
                    } else if (device != null) {
                        MainActivity.this.openEventList();
                    }
                }
            }
        });
    }

    /**
     * Called by handleIntent for alarm types 31 to 33 and by AlarmListCallback as its fallback. It
     * matches the device the same way handleDoorbellAlarm does and starts default live playback on
     * alarm.channel; with no match nothing opens.
     */
    final void gotoLivePlayActivity(final PushAlarmInfo alarm) {
        Logger.logDebugTagged("MainActivity", "-----gotoLivePlayActivity-----");
        DeviceManager.getInstance().loadAllDevices(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(List items) {
                Logger.logDebugMessage("-----gotoLivePlayActivity---list--" + items.size());
                Logger.logDebugMessage("-----gotoLivePlayActivity---dev_id:" + alarm.dev_id);
                DeviceItem device = null;
                for (Object obj : items) {
                    DeviceItem item = (DeviceItem) obj;
                    Logger.logDebugMessage("-----gotoLivePlayActivity---physical_id:" + item.physical_id);
                    if (alarm.dev_id.equals(item.physical_id)) {
                        device = item;
                        break;
                    }
                }
                if (device != null) {
                    Logger.logDebugMessage("-----startPlayLiveActivity-----pid:" + device.physical_id);
                    CameraPlayLauncher.launchDefault(MainActivity.this, device, alarm.channel);
                }
            }
        });
    }

    /**
     * A null alarm returns without loading devices. Otherwise the device list goes to
     * AlarmRouteCallback, which picks playback or an alarm-page query by view_type.
     */
    private void handleGeneralAlarm(PushAlarmInfo alarm) {
        if (alarm == null) {
            return;
        }
        DeviceManager.getInstance().loadAllDevices(new AlarmRouteCallback(this, alarm));
    }

    /**
     * Registers the notification receiver once; the null check on packageReceiver skips later
     * calls. From API 26 the overload that takes a flags value is used. If registration throws,
     * the exception is dropped while packageReceiver stays assigned, so no later call retries.
     */
    private void registerPushReceiver() {
        if (packageReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction(BrandConfig.notificationLiveAction);
            filter.addAction(BrandConfig.notificationClickAction);
            packageReceiver = new AppBroadcastReceiver();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(packageReceiver, filter, 2);
                } else {
                    registerReceiver(packageReceiver, filter);
                }
            } catch (Exception e) {
            }
        }
    }

    /** The main screen has no side drawer, so there is nothing to close. */
    public void closeDrawer() {
    }

    /**
     * Must run after setContentView, since every view comes from findViewById on the main layout.
     * Besides binding views, it fixes the tab order in tabViews. It also writes the static
     * meTabIndex and storeTabIndex that onClick and the redirect handlers read.
     */
    private void bindTabViews() {
        homeTab = findViewById(AppResources.id.riv_home);
        eventTab = findViewById(AppResources.id.riv_event);
        eventTab.setRedSpotVisibility(false);
        discoveryTab = findViewById(AppResources.id.riv_discovery);
        storeTab = findViewById(AppResources.id.riv_store);
        diskTab = findViewById(AppResources.id.riv_disk);
        meTab = findViewById(AppResources.id.riv_me);
        mFlContainerTop = findViewById(AppResources.id.fl_container_top);
        mFlContainerBottom = findViewById(AppResources.id.fl_container_bottom);

        int unreadMessage = UserPrefs.userPrefs().getInt("key_unread_msg_number", 0);
        // The me dot shows if any message is unread or no contact email is stored; with 0 unread
        // but an empty email it is still on.
        meTab.setRedSpotVisibility(unreadMessage > 0 || TextUtils.isEmpty(LoginManager.getContactEmail()));
        if (BrandConfig.isSuperBrand()) {
            // For the super brand, each of the four main tabs takes its visibility from the custom
            // configuration.
            homeTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.home));
            eventTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.event));
            discoveryTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.discovery));
            meTab.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.main_tab_page.me));
        }

        if (BrandConfig.isStoreBrand()) {
            // Store brand: five tabs ordered home, event, store, disk, me, so me sits at 4 and
            // store at 2; disk relies on the static default 3.
            meTabIndex = 4;
            storeTabIndex = 2;
            discoveryTab.setVisibility(View.GONE);
            storeTab.setVisibility(View.VISIBLE);
            diskTab.setVisibility(View.VISIBLE);
            tabViews = new View[]{homeTab, eventTab, storeTab, diskTab, meTab};
        } else {
            // Every other brand gets the same four tabs with me at index 3, and storeTabIndex
            // keeps its default 3.
            if (BrandConfig.isAlternateBrand()) {
                meTabIndex = 3;
                tabViews = new View[]{homeTab, eventTab, discoveryTab, meTab};
            } else {
                meTabIndex = 3;
                tabViews = new View[]{homeTab, eventTab, discoveryTab, meTab};
            }
        }
    }

    /**
     * Builds one fragment per tab in the same order as tabViews, because selectTab indexes both
     * arrays with one number. HomeFragment is first and AlarmListFragment second for every brand,
     * which refreshHomeFragment and onRequestPermissionsResult depend on. The import brand is
     * tested first, and it gets a cloud-service BrowserFragment at index 2.
     */
    private void initFragments() {
        if (BrandConfig.isImportBrand()) {
            BrowserFragment browserFragment = BrowserFragment.newInstance(getString(AppResources.string.title_cloud_service), UrlConfig.cloudIndexUrl(), 5);
            tabFragments = new Fragment[]{
                    new HomeFragment(), new AlarmListFragment(), browserFragment, new MeFragment()
            };
        } else if (BrandConfig.isStandardBrand()) {
            tabFragments = new Fragment[]{
                    new HomeFragment(), new AlarmListFragment(), new DiscoveryFragment(), new MeFragment()
            };
        } else if (BrandConfig.isStoreBrand()) {
            // Store brand: index 2, under the store tab, holds a DiscoveryFragment, and index 3,
            // under the disk tab, holds a BrowserFragment2.
            tabFragments = new Fragment[]{
                    new HomeFragment(), new AlarmListFragment(), new DiscoveryFragment(), new BrowserFragment2(), new MeFragment()
            };
        } else {
            if (BrandConfig.isAlternateBrand()) {
                tabFragments = new Fragment[]{
                        new HomeFragment(), new AlarmListFragment(), new DiscoveryFragment(), new MeFragment()
                };
            } else {
                tabFragments = new Fragment[]{
                        new HomeFragment(), new AlarmListFragment(), new DiscoveryFragment(), new MeFragment()
                };
            }
        }
    }

    /**
     * A non-empty maintenance path in user preferences opens the server-maintenance page; an empty
     * or missing value opens nothing.
     */
    private void checkServerMaintenance() {
        String maintenancePath = UserPrefs.getUserString("key_srv_maint", "");
        if (!CommonUtils.isNullOrEmpty(maintenancePath)) {
            WebLauncher.openServerMaintenance(mContext, maintenancePath);
        }
    }

    /**
     * Public and static, so it can be set outside this instance; while it is false, each onResume
     * runs restoreSubscriptions.
     */
    public static boolean subscriptionChecked;

    /**
     * Connects a BillingClient and queries the account's subscription purchases. It keeps only
     * orders whose id is not yet in the stored order string and posts those purchases to two
     * OrderApi endpoints. Either reply can show a dialog that offers tab 2. Nothing is sent if
     * billing setup fails or no new order is found.
     */
    private void restoreSubscriptions() {
        // Reports subscriptions not yet sent to the server and offers to restore the service
        PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
            }
        };
        final BillingClient billingClient = BillingClient.newBuilder(MainActivity.this).
                setListener(purchaseListener).
                enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the billing library's OK response code; any other result stops the flow
                // here.
                if (billingResult.getResponseCode() == 0) {
                    // "subs" is the billing library's subscription product type, so one-time
                    // purchases are not queried.
                    billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType("subs").build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult queryResult, List<Purchase> list) {
                            if (list != null) {
                                try {
                                    JSONArray jsonArray = new JSONArray();
                                    for (int i = 0; i < list.size(); i++) {
                                        // The stored order string is re-read on every iteration
                                        // and defaults to a single space.
                                        String orders = DecodePrefs.getDecodeString("key_new_iap_order", " ");
                                        Logger.logDebugTagged("iap jsonArray", "orders: " + orders);
                                        // Order ids are stored as "id;" entries. With "A;" stored,
                                        // purchase A is skipped, while purchase B is written and
                                        // its original JSON queued for upload.
                                        if (!orders.contains(((Purchase) list.get(i)).getOrderId())) {
                                            DecodePrefs.putDecodeString("key_new_iap_order", ((Purchase) list.get(i)).getOrderId() + ";");
                                            jsonArray.put(new JSONObject(((Purchase) list.get(i)).getOriginalJson()));
                                        }
                                    }
                                    Logger.logDebugMessage("iap jsonArray:" + jsonArray.toString() + " list:" + list.size() + "  jsonArray len:" + jsonArray.length());
                                    // Stops when the account has no subscriptions or every one was
                                    // already recorded.
                                    if (list.size() == 0 || jsonArray.length() == 0) {
                                        return;
                                    }
                                    // Both endpoints get the same JSON array, and each reply is
                                    // read on its own. Every item whose flag is 1 shows a dialog,
                                    // so a single reply can open several.
                                    OrderApi.fetchNonVdrDevices(jsonArray.toString(), new HttpRequestManager.OnHttpResultListener() {
                                        @Override
                                        public void onHttpResult(int code, JSONObject object) {
                                            try {
                                                if (ErrorCodes.isSuccess(code) && object.has("data")) {
                                                    JSONArray data = object.getJSONArray("data");
                                                    for (int i = 0; i < data.length(); i++) {
                                                        JSONObject item = data.getJSONObject(i);
                                                        if (item.has("flag")) {
                                                            int flag = item.getInt("flag");
                                                            Logger.logDebugTagged("iap jsonArray:", "flag:" + flag);
                                                            if (flag == 1) {
                                                                // The dialog is built on the UI thread through
                                                                // runOnUiThread, whatever thread delivers the HTTP
                                                                // reply.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        DialogUtils.showResourceDialog(MainActivity.this, AppResources.string.txt_enable_device, AppResources.string.cancel, AppResources.string.ok, false, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                                    // Tab 2 is the discovery tab for most brands, the
                                                                                    // store tab for the store brand and the
                                                                                    // cloud-service page for the import brand.
                                                                                    selectTab(2);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });

                                                            }

                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                    OrderApi.fetchVdrDevices(jsonArray.toString(), new HttpRequestManager.OnHttpResultListener() {
                                        @Override
                                        public void onHttpResult(int code, JSONObject object) {
                                            try {
                                                if (ErrorCodes.isSuccess(code) && object.has("data")) {
                                                    JSONArray data = object.getJSONArray("data");
                                                    for (int i = 0; i < data.length(); i++) {
                                                        JSONObject item = data.getJSONObject(i);
                                                        if (item.has("flag")) {
                                                            int flag = item.getInt("flag");
                                                            Logger.logDebugTagged("iap jsonArray:", "flag:" + flag);
                                                            if (flag == 1) {
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // This variant passes its message as literal text
                                                                        // rather than as a string resource.
                                                                        DialogUtils.showCustomDialog(MainActivity.this, "Resubscribe successfully and your service has been restored automatically.", AppResources.string.cancel, AppResources.string.ok, false, new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                                    selectTab(2);
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });

                                                            }

                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {

                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                            // Reached when list is null or after both requests are issued; isReady
                            // guards the call to endConnection.
                            if (billingClient != null && billingClient.isReady()) {
                                billingClient.endConnection();
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * All six tabs get this activity as listener, hidden ones included; onClick tells them apart
     * by view id.
     */
    private void setTabClickListeners() {
        discoveryTab.setOnClickListener(this);
        eventTab.setOnClickListener(this);
        homeTab.setOnClickListener(this);

        storeTab.setOnClickListener(this);
        diskTab.setOnClickListener(this);
        meTab.setOnClickListener(this);
    }

    /**
     * Registered once through ContextCompat as not exported, so other apps cannot send broadcasts
     * to it. The filter combines connectivity changes with the token-invalid action.
     */
    private void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BrandConfig.tokenInvalidAction);
            connectivityReceiver = new CydedexReceiver();
            ContextCompat.registerReceiver(this, connectivityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Uses the same one-time pattern for the old-platform receiver, which is given this activity
     * and the legacy token-invalid action; registration errors are ignored.
     */
    private void registerNetworkReceiver() {
        if (networkStateReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1000);
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(BrandConfig.legacyTokenInvalidAction);
            networkStateReceiver = new OldPlatformReceiver(this);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    registerReceiver(networkStateReceiver, filter, 2);
                } else {
                    registerReceiver(networkStateReceiver, filter);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called first in initViewsAndEvents, before the layout exists. It opens the per-user database
     * when login info is present and sets the run_after_exit flag. It then registers
     * RefreshReceiver, holds a WiFi multicast lock, starts a contact sync and requests scene
     * modes. The receiver and the lock are given back in releaseResources, which runs from
     * onDestroy.
     */
    private void setupRuntime() {
        prepareLaunch();


        if (LoginManager.getLoginInfo() != null) {
            DatabaseHelper.open(this, LoginManager.getLoginInfo().userId());
        }
        DecodePrefs.putDecodeBoolean("run_after_exit", true);


        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.tokenForceOfflineAction);
        filter.addAction(BrandConfig.chatNewMsgAction);
        filter.addAction(BrandConfig.friendsListChangedAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // RefreshReceiver is registered as exported, so its actions can also arrive from
            // outside the app.
            registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(refreshReceiver, filter);
        }

        multicastLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("udp broadcast");
        // With reference counting, each acquire needs a matching release; this single acquire is
        // matched by the single release in releaseResources.
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
        if (getServiceManager() != null) {
            getServiceManager().syncContacts(true, false, null);

        }
        // The scene-mode reply is not used here.
        LoginManager.requestSceneModes(new HttpRequestManager.OnHttpResultListener() { // http API call
            public void onHttpResult(int status, JSONObject response) {
            }
        });

    }

    /**
     * The activity listens to both the decode store and the user store, and onDestroy removes it
     * from both. A store or SharedPreferences that is null is skipped.
     */
    private void registerPrefListeners() {
        SharedPreferences pref;
        if (DecodePrefs.getStore() != null) {
            pref = DecodePrefs.getStore().getSharedPreferences();
            if (pref != null) {
                pref.registerOnSharedPreferenceChangeListener(this);
            }
        }
        if (UserPrefs.userPrefs() != null) {
            pref = UserPrefs.userPrefs().getSharedPreferences();
            if (pref != null) {
                pref.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    /**
     * Example: with both flags false, key_new_deal "b1" and the logged-in cloud_tag_batch "b2"
     * give a dot. Once a discovery tab click stores "b2", the strings match and the dot goes away
     * unless a flag is set.
     */
    private void updateActivityRedSpot() {
        // Check local activity entry points (new activity + promotion page)
        boolean hasActivity = UserPrefs.getUserBoolean("key_new_activity", false)
                || UserPrefs.getUserBoolean("key_promotion_page", false);

        // Show red dot if there's any new activity source or a new deal not seen yet
        discoveryTab.setRedSpotVisibility(hasActivity
                || !UserPrefs.getUserString("key_new_deal", "").equals(LoginManager.getLoggedInfo().cloud_tag_batch));
    }

    /**
     * openEventList writes an empty string, which hides the dot; a null or missing value also
     * hides it.
     */
    private void updateAlarmRedSpot() {
        String alarmInfo = UserPrefs.getUserString("key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(alarmInfo));
    }

    /**
     * Opens EmergencyFragment inside StandardActivity, with the alarm's create time and the whole
     * alarm as extras.
     */
    private void openUrgentAlarm(long createTime, PushAlarmInfo alarm) {
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", EmergencyFragment.class);
        intent.putExtra("extra_urgent_time", createTime);
        intent.putExtra("extra_alarm_info", alarm);
        startActivity(intent);
    }

    /**
     * Runs one GoogleVersionChecker task on a fresh one-thread pool. shutdown() lets the queued
     * task finish and then lets the thread end, so no pool outlives the work.
     */
    private void runBackgroundTask() {
        LinkedBlockingQueue queue = new LinkedBlockingQueue();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        new GoogleVersionChecker().executeOnExecutor(executor, new String[0]);
        executor.shutdown();
    }


    /**
     * Empty; setupRuntime calls it first, so it adds no step.
     */
    private void prepareLaunch() {
    }


    /**
     * From API 33 (TIRAMISU), the denied mask comes from getDeniedMaskWithNotification, and the
     * request is made at most once, guarded by the hasrequestpermission flag. Below 33, a request
     * follows on every launch while the mask is non-zero.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!UserPrefs.userPrefs().getBoolean("hasrequestpermission", false)) {
                int allowed = PermissionHelper.getDeniedMaskWithNotification(this);
                if (allowed != 0) {
                    PermissionHelper.requestAllPermissions(this, allowed);
                }
                // Set even when nothing was denied, so the API 33 branch never asks again.
                UserPrefs.userPrefs().putBoolean("hasrequestpermission", true);
            }
        } else {
            int allowed = PermissionHelper.getDeniedMask(this);
            if (allowed != 0) {
                PermissionHelper.requestCameraStorageLocation(this, allowed);
            }
        }
    }

    /**
     * Shown only while key_force_upgrade is true. The later setCancelable(false) wins, so the
     * dialog cannot be dismissed. The positive button gets a null listener in the builder and its
     * own OnClickListener after show(). A listener set directly on the button replaces the
     * dialog's handling, which would otherwise dismiss the dialog on click.
     */
    private void showForceUpgradeDialog() {
        if (UserPrefs.getUserBoolean("key_force_upgrade", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.string.force_upgrade);
            builder.setCancelable(true);

            View upgradeView = LayoutInflater.from(this).inflate(AppResources.layout.dialog_force_upgrade, null);
            upgradeProgressBar = upgradeView.findViewById(AppResources.id.progress_bar);
            upgradeProgressBar.setProgress(0);
            // The progress area stays hidden until the first click reveals it.
            upgradeView.setVisibility(View.GONE);
            builder.setView(upgradeView);
            builder.setCancelable(false);
            builder.setPositiveButton(AppResources.string.force_upgrade_start_download, null);

            AlertDialog dialog = builder.create();
            dialog.show();

            // Get the "start download" button for later click handling
            upgradeButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (upgradeButton != null) {
                upgradeButton.setTextColor(getResources().getColor(AppResources.color.text_color_accent));
                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        upgradeButton.setEnabled(false);
                        upgradeButton.setText(AppResources.string.force_upgrade_loading);
                        upgradeView.setVisibility(View.VISIBLE);

                        // the service downloads the release that the version check names (AppVersionInfo)
                        AppRequest.getAppUpgradeInfo(CydedexApp.getVersionCode(), new AppRequest.OnAppVersionListener() {
                            @Override
                            public void onResult(int result, boolean found, String versionName) {
                                // When no release is found, message 2 turns the button into a
                                // retry. Posting through upgradeHandler instead of touching the
                                // button keeps the change on the handler's thread, whatever thread
                                // calls back.
                                if (!found) {
                                    upgradeHandler.sendEmptyMessage(2);
                                    return;
                                }
                                // The button stays disabled until upgradeHandler receives message
                                // 2 or 3.
                                Intent intent = new Intent(MainActivity.this, UpgradeService.class);
                                intent.putExtra("is_force_upgrade_app", true);
                                AppUtils.startServiceCompat(MainActivity.this, intent);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Called last in onDestroy. Each handle is released or unregistered only if set, and all
     * except packageReceiver are reset to null.
     */
    private void releaseResources() {
        if (multicastLock != null) {
            multicastLock.release();
            multicastLock = null;
        }
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
            refreshReceiver = null;
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }

        DatabaseHelper.closeIfUnused();
    }

    /**
     * Writing an empty string makes updateAlarmRedSpot and onResume hide the event dot. The list
     * opens in StandardActivity, not in the event tab.
     */
    public void openEventList() {
        UserPrefs.putUserString("key_alarm_info_new", "");
        Intent intent = new Intent(this, StandardActivity.class);
        intent.putExtra("extra_fragment", AlarmListFragment.class);
        startActivity(intent);
    }


    /**
     * Enable a view to focus and capture input events
     * @param view the view to be enabled
     */
    public void enableView(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    @Override
    protected TransitionMode getOverridePendingTransitionMode() {
        return TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setupRuntime();
        setContentView(AppResources.layout.activity_main);
        bindTabViews();
        setTabClickListeners();
        initFragments();
        requestPermissions();
        checkServerMaintenance();
        updateAlarmRedSpot();
        updateActivityRedSpot();
        registerPrefListeners();

        // Report app start operation to server
        OpReporter.reportOperation("", 1,
                System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.OnHttpResultListener() {
                    @Override
                    public void onHttpResult(int i, JSONObject jsonObject) {
                        Logger.logDebugTagged("op_report", "CODE_START_APP result:" + i);
                    }
                });
    }

    /**
     * The cast holds because initFragments puts a HomeFragment at index 0 for every brand; it is
     * called when the guide finishes.
     */
    void refreshHomeFragment() {
        HomeFragment frag = ((HomeFragment) tabFragments[0]);
        frag.checkNvrUpgrade();
    }

    @Override
    public void onBackPressed() {
        // A boolean resource chooses between sending the task to the background and finishing the
        // activity.
        if (AppUtils.getBooleanResource(AppResources.bool.minimize_app_when_press_back_in_main_activity)) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == AppResources.id.riv_home) {
            selectTab(0);
        } else if (id == AppResources.id.riv_event) {

            OpReporter.reportOperation("", 10,
                    System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int i, JSONObject jsonObject) {
                        }
                    });

            selectTab(1);
            NavigationHelper.openPlayer(new EventMessage(322));
        } else if (id == AppResources.id.riv_discovery) {
            // Navigate to discovery tab first
            if (TextUtils.isEmpty(LoginManager.getLoginInfo().cloud_tag_batch)) {
                selectTab(2);
            } else {
                // Show the deals page and mark the current deal batch as seen
                selectTabAndShow(2, 2);
                discoveryTab.setRedSpotVisibility(false);
                UserPrefs.putUserString("key_new_deal", LoginManager.getLoginInfo().cloud_tag_batch);
            }

            OpReporter.reportOperation("", 5,
                    System.currentTimeMillis() / 1000, "ok", new HttpRequestManager.OnHttpResultListener() {
                        @Override
                        public void onHttpResult(int i, JSONObject jsonObject) {
                            Logger.logDebugTagged("op_report", "HOME_CLICK_CLOUD_TAB result:" + i);
                        }
                    });

        } else if (id == AppResources.id.riv_store) {
            storeTab.setRedSpotVisibility(false);
            selectTab(storeTabIndex);

        } else if (id == AppResources.id.riv_disk) {
            // diskTabIndex is never reassigned, so the disk tab always selects index 3.
            selectTab(diskTabIndex);


        } else if (id == AppResources.id.riv_me) {
            meTab.setRedSpotVisibility(false);
            selectTab(meTabIndex);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityStack.finishAll();
        super.onCreate(savedInstanceState);

        // finishAll runs before super.onCreate; a logged-out user leaves right after the base
        // setup, with no receivers registered.
        if (!LoginManager.isLoggedIn()) {
            finish();
            return;
        }

        registerConnectivityReceiver();
        registerNetworkReceiver();
        registerPushReceiver();
        // Show home tab on initial launch
        selectTab(0);
        showForceUpgradeDialog();
        runBackgroundTask();
        handleIntent(this.getIntent());
        // Any positive fragment_index, not only 1, leads 100 ms later to a simulated click on the
        // event tab, which also runs that tab's report and event. A value of 0, or a missing extra
        // (-1), does nothing.
        pendingFragmentIndex = this.getIntent().getIntExtra("fragment_index", -1);
        if (pendingFragmentIndex > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    eventTab.performClick();
                }
            }, 100);
        }
        if (BrandConfig.isStoreBrand()) {
            UploadManager2.getInstance().checkPermissions(MainActivity.this);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops HTTP work and downloads and unhooks the preference listeners. It then disconnects
        // and destroys both server engines, the old one only if it exists, and finishes with
        // releaseResources.
        super.onDestroy();
        HttpRequestManager.shutdown();
        FileDownloader.stopAll();

        // The static upgrade views are cleared only when they were inflated with this activity as
        // context, so views that belong to another MainActivity instance stay in place.
        if (upgradeProgressBar != null && upgradeProgressBar.getContext() == this) {
            upgradeProgressBar = null;
            upgradeButton = null;
        }

        if (DecodePrefs.getStore() != null) {
            SharedPreferences decodePref = DecodePrefs.getStore().getSharedPreferences();
            if (decodePref != null) {
                decodePref.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        if (UserPrefs.userPrefs() != null) {
            SharedPreferences pref = UserPrefs.userPrefs().getSharedPreferences();
            if (pref != null) {
                pref.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        ServerEngine.getInstance().clearObservers();
        ServerEngine.getInstance().disconnect();
        ServerEngine.destroy();
        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
            OldPlatformServerEngine.destroy();
        }
        releaseResources();
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Event 309 carries a Boolean that turns the me dot on or off, and 214 always turns it on;
        // any other event is handled only by the base class.
        switch (event.what) {
            case 309:
                Boolean show = (Boolean) event.obj;
                if (show) {
                    meTab.setRedSpotVisibility(true);
                } else {
                    meTab.setRedSpotVisibility(false);
                }
                break;
            case 214:
                meTab.setRedSpotVisibility(true);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // handleIntent runs before the base class sees the intent. setIntent is not called, so
        // getIntent() keeps returning the launch intent.
        handleIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards every permission result, whatever its request code, to the home fragment at
        // index 0 after the base handling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        tabFragments[0].onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats updateAlarmRedSpot's check so the event dot is current each time the screen
        // comes back.
        String alarmInfo = UserPrefs.getUserString("key_alarm_info_new", null);
        eventTab.setRedSpotVisibility(!TextUtils.isEmpty(alarmInfo));
        if (!subscriptionChecked) {
            restoreSubscriptions();
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Registered on two preference stores; each key group updates one tab's dot and returns.
        // Keys not listed are ignored. Any exception, a null key included, is dropped, so the dots
        // stay as they were.
        try {
            if (key.equals("key_alarm_info_new")) {
                updateAlarmRedSpot();
                return;
            }

            if (key.equals("has_unread_message") || key.equals("has_new_friend")) {
                boolean hasUnreadMessage = UserPrefs.getUserBoolean("has_unread_message", false);
                boolean hasNewFriend = UserPrefs.getUserBoolean("has_new_friend", false);
                // Example: unread false and new friend true show the dot; both false hide it.
                if (hasUnreadMessage || hasNewFriend) {
                    meTab.setRedSpotVisibility(true);
                } else {
                    meTab.setRedSpotVisibility(false);
                }
                return;
            }
            if (key.equals("key_new_activity") || key.equals("key_promotion_page")) {
                updateActivityRedSpot();
                return;
            }
            if (key.equals("key_unread_msg_number")) {
                // Only the count decides here; the empty-email condition that bindTabViews also
                // checks is not applied.
                int unreadMessage = UserPrefs.userPrefs().getInt("key_unread_msg_number", 0);
                meTab.setRedSpotVisibility(unreadMessage > 0);
                return;
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With both flags false, the full three-step tour shows. With only the group flag false,
        // the single fourth tip shows. With both true, nothing shows. The flags are set only when
        // the last tip is tapped, so a tour left unfinished reappears on the next onStart.
        if (!DecodePrefs.getDecodeBoolean("key_show_home_guide", false)) {
            showGuide(true);
        } else if (!DecodePrefs.getDecodeBoolean("key_show_home_group_guide", false)) {
            showGuide(false);
        }
    }


    /**
     * Handle notification intents: navigate based on alarm type, push redirect, or doorbell
     * @param intent the intent that may carry a PushAlarmInfo extra
     */
    public void handleIntent(Intent intent) {
        long urgentTime = UserPrefs.getUserLong("key_urgent_time", 0);
        PushAlarmInfo alarm = (PushAlarmInfo) intent.getSerializableExtra("alarm_info");
        if (alarm != null) {
            Log.d("devlog", "alarm type: " + alarm.view_type);
            // The urgent check wins over the type switch: with key_urgent_time at 5, a doorbell
            // alarm (type 11) still opens the urgent page, and type 24 does so even when the time
            // is 0. An intent without alarm_info does nothing.
            if (urgentTime != 0 || alarm.alarm_type == 24) {
                openUrgentAlarm(alarm.create_time, alarm);
                return;
            }
            switch (alarm.alarm_type) {
                case 11:
                    handleDoorbellAlarm(alarm);
                    return;

                case 37:
                    Logger.logDebugMessage("--ALARM_TYPE_APP_NOTIFICATION--redirect:" + alarm.redirect);
                    // app notification alarm type
                    if (alarm.redirect == 18) {
                        handlePushRedirect(alarm.redirect, alarm.redirect_url, alarm.title, alarm.alarm_type);
                        return;
                    } else if (alarm.redirect == 19) {
                        ((MainActivity) mContext).selectTab(MainActivity.storeTabIndex);
                    } else if (alarm.redirect == 13) {
                        // Redirect 13 is handled here as discovery page 2, so handlePushRedirect's
                        // own case 13 is not reached from this path. Redirect 19 selects
                        // storeTabIndex, which is 2 only for the store brand.
                        selectTabAndShow(2, 2);
                    } else {
                        handlePushRedirect(alarm.redirect, alarm.redirect_url, alarm.title, alarm.alarm_type);
                    }
                    break;

                case 40:
                    WebLauncher.openPaymentMethods(this);
                    break;

                case 31:
                case 32:
                case 33:
                    gotoLivePlayActivity(alarm);
                    return;

                case 35:
                case 36:
                    // irrigation started / completed: the controller's watering history
                    Intent history = new Intent(this, IrrigationHistoryActivity.class);
                    // The whole alarm is passed to the irrigation history screen as alarm_info.
                    history.putExtra("alarm_info", alarm);
                    startActivity(history);
                    return;

                // Every alarm type without a case here goes through AlarmRouteCallback.
                default:
                    handleGeneralAlarm(alarm);
                    return;
            }
        }
    }


    public void showGuide(boolean isFirstTime) {
        // Overlays full-screen tip layouts on the parent of the main layout, and the cast requires
        // that parent to be a FrameLayout. The first-time tour chains tips 1, 2 and 3, with each
        // tap removing the current tip and adding the next; otherwise only tip 4 shows. Tips 3 and
        // 4 end the guide. Without the activity_main view, nothing is shown.
        View rootView = getWindow().getDecorView().findViewById(AppResources.id.activity_main);
        if (rootView == null)
            return;
        final FrameLayout mainFrame = (FrameLayout) rootView.getParent();
        final View guideView1 = getLayoutInflater().inflate(AppResources.layout.view_guide_tip1, null);
        final View guideView2 = getLayoutInflater().inflate(AppResources.layout.view_guide_tip2, null);
        final View guideView3 = getLayoutInflater().inflate(AppResources.layout.view_guide_tip3, null);
        final View guideView4 = getLayoutInflater().inflate(AppResources.layout.view_guide_tip4, null);
        guideView1.setBackgroundColor(getResources().getColor(AppResources.color.home_guide_bg));
        guideView2.setBackgroundColor(getResources().getColor(AppResources.color.home_guide_bg));
        guideView3.setBackgroundColor(getResources().getColor(AppResources.color.home_guide_bg));
        guideView4.setBackgroundColor(getResources().getColor(AppResources.color.home_guide_bg));

        if (isFirstTime) {
            enableView(guideView1);
            mainFrame.addView(guideView1);
            // Each tip layout has an mIv view that plays the finger-tap animation.
            guideView1.findViewById(AppResources.id.mIv).startAnimation(AnimationUtils.loadAnimation(this, AppResources.anim.anim_finger_tap));
        } else {
            enableView(guideView4);
            mainFrame.addView(guideView4);
            guideView4.findViewById(AppResources.id.mIv).startAnimation(AnimationUtils.loadAnimation(this, AppResources.anim.anim_finger_tap));
        }
        guideView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView1.clearAnimation();
                mainFrame.removeView(guideView1);
                mainFrame.postInvalidate();
                guideView2.findViewById(AppResources.id.mIv).startAnimation(AnimationUtils.loadAnimation(MainActivity.this, AppResources.anim.anim_finger_tap));
                enableView(guideView2);
                mainFrame.addView(guideView2);
            }
        });

        guideView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView2.clearAnimation();
                mainFrame.removeView(guideView2);
                mainFrame.postInvalidate();
                guideView3.findViewById(AppResources.id.mIv).startAnimation(AnimationUtils.loadAnimation(MainActivity.this, AppResources.anim.anim_finger_tap));
                enableView(guideView3);
                mainFrame.addView(guideView3);
            }
        });

        guideView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView3.clearAnimation();
                mainFrame.removeView(guideView3);
                mainFrame.postInvalidate();
                // Both flags are set at the end of either path, so onStart shows no guide again,
                // and then the home fragment is refreshed.
                DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
                DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);

                refreshHomeFragment();
            }
        });
        guideView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView4.clearAnimation();
                mainFrame.removeView(guideView4);
                mainFrame.postInvalidate();
                DecodePrefs.putDecodeBoolean("key_show_home_guide", true);
                DecodePrefs.putDecodeBoolean("key_show_home_group_guide", true);

                refreshHomeFragment();
            }
        });

    }

    public void handlePushRedirect(int redirect, String redirectUrl, String title, int alarmType) {

        String curUtm;
        // Builds a UTM query from the notification title, then opens the target that redirect
        // chooses. Example: for alarm type 37 and title "Spring Sale", it gives
        // utm_campaign=Spring+Sale, then utm_source with the encoded client prefix before
        // Lock+screen+notification, then utm_medium=Referral. Other types use "Rich notification".
        // A null title becomes the text "null". Redirect values without a case do nothing.
        if (alarmType == 37) {
            curUtm = "utm_campaign=" + URLEncoder.encode(String.valueOf(title)) + "&utm_source=" + URLEncoder.encode(BrandConfig.getClientPrefix() + "Lock screen notification") + "&utm_medium=Referral";

        } else {
            curUtm = "utm_campaign=" + URLEncoder.encode(String.valueOf(title)) + "&utm_source=" + URLEncoder.encode(BrandConfig.getClientPrefix() + "Rich notification") + "&utm_medium=Referral";

        }
        // Cases 2 to 4 switch tabs in this activity; the others open web pages or outside apps.
        switch (redirect) {
            case 2:
                ((MainActivity) mContext).selectTab(1);
                break;

            case 3:
                ((MainActivity) mContext).selectTabWithQuery(2, 0, curUtm);
                break;

            case 4:
                ((MainActivity) mContext).selectTab(meTabIndex);
                break;

            case 5:
                // Cases 5 to 9, 12 and 13 put "&" in front of the query before passing it on.
                curUtm = "&" + curUtm;
                WebLauncher.openCloudServiceByRegion(mContext, curUtm);
                break;

            case 6:
                curUtm = "&" + curUtm;
                WebLauncher.openShop(mContext, curUtm);
                break;
            case 7:
                curUtm = "&" + curUtm;
                // Case 7 also clears key_new_activity, which the preference listener turns into an
                // updated discovery dot.
                UserPrefs.putUserBoolean("key_new_activity", false);
                WebLauncher.openActivitiesWithPath(mContext, curUtm);
                break;
            case 8:
                curUtm = "&" + curUtm;
                WebLauncher.openVouchersWithPath(mContext, curUtm);
                break;
            case 9:
                curUtm = "&" + curUtm;
                WebLauncher.openHelpWithPath(mContext, curUtm);
                break;
            case 10:
                // A market: URI for this package opens its store listing, with the new-task flag
                // added.
                Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case 12:
                openWebPage("&" + curUtm);
                break;
            case 13:
                curUtm = "&" + curUtm;
                WebLauncher.openActivitiesWithPath(mContext, curUtm);
                break;

            case 14:
                // Unlike cases 5 to 15, no separator is added between the checkout URL and the
                // query.
                String urlCheckout = UrlConfig.checkoutUrl();
                WebLauncher.openUrl(mContext, urlCheckout + curUtm);
                break;
            case 15:
                String urlSchema = redirectUrl;

                // The separator follows the URL: "page?a=1" gets "&utm_campaign=…", while "page"
                // gets "?utm_campaign=…".
                if (urlSchema.contains("?")) {
                    curUtm = "&" + curUtm;
                } else {
                    curUtm = "?" + curUtm;
                }
                WebLauncher.openUrl(mContext, urlSchema + curUtm);
                break;

            case 16:
                Intent schemaIntent = new Intent();
                schemaIntent.setAction(Intent.ACTION_VIEW);
                schemaIntent.setData(Uri.parse(redirectUrl));
                // resolveActivity returns null when no app handles the URI, and the intent is then
                // skipped instead of throwing ActivityNotFoundException. No UTM query is added in
                // this case.
                if (schemaIntent.resolveActivity(mContext.getPackageManager()) != null) {
                    startActivity(schemaIntent);
                }
                break;
            case 18:
                String token = LoginManager.getToken();

                // With a token, it is added as a parameter after "&" or "?" as the URL requires;
                // with none, the URL opens unchanged. No UTM query is added in this case.
                if (!TextUtils.isEmpty(token)) {
                    if (redirectUrl.contains("?")) {
                        WebLauncher.openUrl(mContext, redirectUrl + "&token=" + token);
                    } else {
                        WebLauncher.openUrl(mContext, redirectUrl + "?token=" + token);
                    }

                } else {
                    WebLauncher.openUrl(mContext, redirectUrl);
                }

                break;
        }

    }


    // Tab index passed in through the "fragment_index" extra
    private int pendingFragmentIndex = -1;

    /**
     * Called each time the selected tab changes.
     * Commits a fragment transaction to show the fragment for the new tab,
     * hides the previous tab's fragment, and updates the option menu.
     * @param index the index of the tab to select
     */
    public void selectTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // First hide the current tab
        if (currentTab != -1) {
            // currentTab is -1 only before the first selection, when there is nothing to hide.
            transaction.hide(tabFragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }

        // Find the fragment for the target tab, decide whether to add or show
        Fragment frag = tabFragments[index];

        if (!frag.isAdded()) {    // Create a new fragment
            // A fragment is added once and afterwards only hidden and shown, so each tab keeps its
            // state across switches.
            transaction.add(AppResources.id.main_activity_content, frag).commit();
        } else {    // Reuse existing fragment
            transaction.show(frag).commit();
        }

        // index must be valid for both arrays: on a four-tab brand, selectTab(4) throws
        // ArrayIndexOutOfBoundsException.
        tabViews[index].setSelected(true);
        currentTab = index;
        this.supportInvalidateOptionsMenu();
        // Tab 0 and every other tab get the same status-bar call.
        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTab == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }
    }

    /**
     * Select a tab and pass a page index to the discovery fragment
     * @param index the target tab index
     * @param arg page index passed to the discovery fragment
     */
    public void selectTabAndShow(int index, int arg) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // First hide the current tab
        if (currentTab != -1) {
            transaction.hide(tabFragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }
        // Find the fragment for the target tab
        Fragment frag = tabFragments[index];

        // The page is passed only when index 2 holds a DiscoveryFragment. For the import brand,
        // index 2 is a BrowserFragment, so arg is dropped.
        if (index == 2 && frag instanceof DiscoveryFragment)
            ((DiscoveryFragment) frag).setSelectedPage(arg);

        if (!frag.isAdded()) {
            transaction.add(AppResources.id.main_activity_content, frag).commit();
        } else {
            transaction.show(frag).commit();
        }


        tabViews[index].setSelected(true);
        currentTab = index;
        this.supportInvalidateOptionsMenu();
        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTab == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }

    }

    public void selectTabWithQuery(int index, int arg, String curUtm) {
        // Works like selectTabAndShow, but also hands the UTM query, with a true flag, to a
        // DiscoveryFragment at index 2 before setting the page. handlePushRedirect case 3 calls it
        // with page 0.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // First hide the current tab
        if (currentTab != -1) {
            transaction.hide(tabFragments[currentTab]);
            tabViews[currentTab].setSelected(false);
        }
        // Find the fragment for the target tab
        Fragment frag = tabFragments[index];

        if (index == 2 && frag instanceof DiscoveryFragment) {
            ((DiscoveryFragment) frag).setUtmQuery(true, curUtm);
            ((DiscoveryFragment) tabFragments[index]).setSelectedPage(arg);
        }
        if (!frag.isAdded()) {
            transaction.add(AppResources.id.main_activity_content, frag).commit();
        } else {
            transaction.show(frag).commit();
        }

        tabViews[index].setSelected(true);
        currentTab = index;
        this.supportInvalidateOptionsMenu();
        if (IS_USE_WHITE_THEME && isImmersionBarEnabled()) {
            if (currentTab == 0) {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            } else {
                mImmersionBar.statusBarDarkFont(true, 0.2f).init();
            }
        }

    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }


    // =====================================
    // Inner Classes
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in setupRuntime for the force-offline, chat and friend-list actions, but
            // acts only on force-offline. Even then it acts only when the top activity is a
            // BaseDeviceActivity, which shows its offline dialog.
            if (intent.getAction().equals(BrandConfig.tokenForceOfflineAction)) {
                Activity a = ActivityStack.getTopActivity();
                if (a instanceof BaseDeviceActivity) {
                    ((BaseDeviceActivity) a).showForceOfflineDialog();
                }
            }
        }
    }

    /**
     * Static, so shared by every instance. bindTabViews overwrites meTabIndex with 4 or 3, and
     * storeTabIndex with 2 for the store brand. diskTabIndex stays 3, the disk tab's place in the
     * five-tab layout.
     */
    public static int storeTabIndex = 3;
    public static int diskTabIndex = 3;
    public static int meTabIndex = 4;



}
