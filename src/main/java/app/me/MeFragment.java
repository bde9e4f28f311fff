package app.me;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.UserInfo;
import com.cydedex.data.custom.CustomItem;
import com.cydedex.engine.ServerEngine;
import com.cydedex.engine.oldplatform.OldPlatformServerEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;
import com.cydedex.ui.login.StartActivity;

import account.LoginManager;
import alert.home.SharingFragment;
import facerecognition.FaceRecognitionFragment;
import app.http.FileDownloader;
import app.http.RequestManager;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.notify.AlarmNotifier;
import app.prefs.UserPrefs;
import notification.AppBroadcastReceiver;
import app.settings.AccountFragment;
import cydedex.storage.StorageConfig;
import com.gyf.immersionbar.ImmersionBar;
import app.ui.gallery.GalleryFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.DownloadRequest;
import app.util2.BitmapCache;
import app.util2.UrlUtils;
import contacts.ContactListFragment;

import app.http.UrlConfig;

public class MeFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private ViewGroup rootView;
    private View userItem;
    private ImageView photoView;
    private TextView nameView;
    private TextView accountView;
    private TextTextItemView customServiceItem;
    private TextTextItemView contactsItem;
    private TextTextItemView faceRecognitionItem;
    private TextTextItemView cloudMemoryItem;
    private TextTextItemView galleryItem;
    private TextTextItemView sharingItem;
    private TextTextItemView settingsItem;
    private TextTextItemView vouchersItem;
    private TextTextItemView payManaItem;
    private TextTextItemView integrationItem;
    private TextTextItemView helpItem;
    private TextTextItemView logoutItem;
    private TextTextItemView momentItem;
    private Dialog loadingDialog;
    private ImageView redSpot;
    private AppBroadcastReceiver msgReveiver;
    private ImageView msgIcon;

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected boolean showBackButton() {
        return false;
    }

    protected boolean retainOnDetach() {
        return false;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_me, null);
        return rootView;
    }

    @Override
    protected void initViews() {
        ImmersionBar.setTitleBar(getActivity(), getToolbar());
        setTitle(R.string.title_home_me);
        userItem = findViewById(R.id.item_user);
        photoView = findViewById(R.id.iv_user_photo);
        nameView = findViewById(R.id.tv_user_name);
        accountView = findViewById(R.id.tv_account_info);
        customServiceItem = findViewById(R.id.item_custom_service);
        contactsItem = findViewById(R.id.item_contacts);
        faceRecognitionItem = findViewById(R.id.item_face_recognition);
        cloudMemoryItem = findViewById(R.id.item_cloud_memory);
        sharingItem = findViewById(R.id.item_sharing);
        galleryItem = findViewById(R.id.item_gallery);
        if (BrandConfig.isImportBrand() || BrandConfig.cancelsStorageOnResume() || BrandConfig.isPartnerBrand() || BrandConfig.isDistributorBrand()) {
            galleryItem.setVisibility(View.GONE);
        }
        settingsItem = findViewById(R.id.item_settings);
        vouchersItem = findViewById(R.id.item_vouchers);
        if (BrandConfig.isImportBrand()) {
            vouchersItem.setVisibility(View.GONE);
        }
        payManaItem = findViewById(R.id.item_pay_mana);
        integrationItem = findViewById(R.id.item_intergration);
        helpItem = findViewById(R.id.item_help);

        if (BrandConfig.isImportBrand()) {
            helpItem.setVisibility(View.GONE);
        }

        logoutItem = findViewById(R.id.item_logout);
        momentItem = findViewById(R.id.item_moment);
        msgIcon = findViewById(R.id.mIv_msg);
        if (BrandConfig.isLimitedBrand()) {
            galleryItem.setVisibility(View.GONE);
            customServiceItem.setVisibility(View.GONE);
        }
        if (BrandConfig.showsTutorial()) {
            galleryItem.setVisibility(View.GONE);
            customServiceItem.setVisibility(View.GONE);
            View tutorial = findViewById(R.id.item_tutorial);
            tutorial.setVisibility(View.VISIBLE);
            tutorial.setOnClickListener(this);
        }
        if (BrandConfig.isDistributorBrand() || BrandConfig.isPartnerBrand()) {
            integrationItem.setVisibility(View.GONE);
        }

        msgIcon.setImageResource(
                UserPrefs.userPrefs().getUserInt("key_unread_msg_number", 0) > 0 ? R.drawable.icon_msg_coming : R.drawable.icon_msg_empty
        );

        redSpot = findViewById(R.id.red_spot);
        redSpot.setVisibility(TextUtils.isEmpty(LoginManager.getContactEmail()) ? View.VISIBLE : View.INVISIBLE);
        boolean showFaceRecognition = AppUtils.getBooleanResource(R.bool.show_face_recognition_entrance);
        faceRecognitionItem.setVisibility(showFaceRecognition ? View.VISIBLE : View.GONE);
        boolean showCloudMemory = AppUtils.getBooleanResource(R.bool.show_cloud_memory_entrance);
        cloudMemoryItem.setVisibility(showCloudMemory ? View.VISIBLE : View.GONE);

        customServiceItem.setOnClickListener(this);
        userItem.setOnClickListener(this);
        contactsItem.setOnClickListener(this);
        faceRecognitionItem.setOnClickListener(this);
        galleryItem.setOnClickListener(this);
        settingsItem.setOnClickListener(this);
        vouchersItem.setOnClickListener(this);
        payManaItem.setOnClickListener(this);
        integrationItem.setOnClickListener(this);
        helpItem.setOnClickListener(this);
        logoutItem.setOnClickListener(this);
        momentItem.setOnClickListener(this);
        sharingItem.setOnClickListener(this);
        msgIcon.setOnClickListener(this);
        cloudMemoryItem.setOnClickListener(this);

        //broadcast
        msgReveiver = new AppBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BrandConfig.notificationClickAction);
        intentFilter.addAction("notification_live_click");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(msgReveiver, intentFilter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(msgReveiver, intentFilter);
            }
        }catch (Exception ignored) {
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (BrandConfig.isSuperBrand()) {
            customServiceItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.assistent));
            contactsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.contacts));
            galleryItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.gallery));
            settingsItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.system_setting));
            helpItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.help_feedback));
            sharingItem.setVisibility(CustomItem.getVisibility(CydedexApp.customItem.home_action.share));
        }

        if (BrandConfig.hidesCustomService()) {
            customServiceItem.setVisibility(View.GONE);
        }

        contactsItem.updateRelyView(rootView);
        helpItem.updateRelyView(rootView);

        if (UserPrefs.userPrefs() != null) {
            SharedPreferences preferences = UserPrefs.userPrefs().getPreferences();
            if (preferences != null) {
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
        updateUnreadSpots();
    }

    @Override
    public void onStart() {
        super.onStart();

        UserInfo info = LoginManager.getUserInfo();
        updateUserInfo(info);
        loadUserPhoto(info);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BrandConfig.cancelsStorageOnResume()) {
            StorageConfig.cancelled = true;
        }
    }

    @Override
    public void onDestroyView() {
        if (msgReveiver != null) {
            try {
                getContext().unregisterReceiver(msgReveiver);
            } catch (Exception ignored) {
            }
            msgReveiver = null;
        }
        if (UserPrefs.userPrefs() != null) {
            SharedPreferences preferences = UserPrefs.userPrefs().getPreferences();
            if (preferences != null) {
                preferences.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item_user) {
            StandardActivity.start(getActivity(), AccountFragment.class);
        } else if (id == R.id.item_custom_service) {
            UserPrefs.putUserBoolean("has_unread_message", false);
            if (BrandConfig.usesDirectLiveChat()) {
                WebLauncher.openLiveChatDirect(hostContext);
            } else {
                WebLauncher.openLiveChat(hostContext);
            }
        } else if (id == R.id.item_face_recognition) {
            StandardActivity.start(getActivity(), FaceRecognitionFragment.class);
        } else if (id == R.id.item_contacts) {
            StandardActivity.start(getActivity(), ContactListFragment.class);
        } else if (id == R.id.item_moment) {
            WebLauncher.openPublicLive(getContext());
        } else if (id == R.id.item_sharing) {
            StandardActivity.start(getActivity(), SharingFragment.class);
        } else if (id == R.id.item_gallery) {
            StandardActivity.start(getActivity(), GalleryFragment.class);
        } else if (id == R.id.item_settings) {
            StandardActivity.start(getActivity(), SettingsFragment.class);
        } else if (id == R.id.item_vouchers) {
            WebLauncher.openVouchers(hostContext);
        } else if (id == R.id.item_pay_mana) {
            WebLauncher.openPaymentManagement(hostContext);
        } else if (id == R.id.item_intergration) {
            StandardActivity.start(getActivity(), IntegrationFragment.class);
        } else if (id == R.id.item_help) {
            if (!BrandConfig.isImportBrand()) {
                WebLauncher.openHelpAndSupport(hostContext);
            }
        } else if (id == R.id.item_logout) {
            DialogUtils.showAlertDialogResDefault(getActivity(), R.string.dlg_more_logoutmessage, R.string.cancel, R.string.dlg_more_logoutsure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        logout();
                    }
                }
            });
        } else if (id == R.id.mIv_msg) {
            openMessageCenter(getContext());
            UserPrefs.userPrefs().putUserInt("key_unread_msg_number", 0);
        } else if (id == R.id.item_cloud_memory) {
            WebLauncher.openBlankPage(hostContext);
        } else if (id == R.id.item_tutorial) {
            WebLauncher.openTutorialVideo(hostContext);
        }
    }

    public static void openMessageCenter(Context context) {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_fragment", BrowserFragment.class);
        intent.putExtra("load_title", context.getString(R.string.txt_public_msg));
        String url = UrlConfig.notificationUrl();
        intent.putExtra("load_url", url);
        intent.putExtra("business_type", 9);
        context.startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("has_unread_message")) {
            updateUnreadSpots();
        } else if (key.equals("key_unread_msg_number")) {
            msgIcon.setImageResource(
                    UserPrefs.userPrefs().getUserInt("key_unread_msg_number", 0) > 0 ? R.drawable.icon_msg_coming : R.drawable.icon_msg_empty
            );
        }

    }

    private void logout() {
        UserPrefs.putUserBoolean("key_frist_refresh_data", true);
        loadingDialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_logging_out);
        UserPrefs.userPrefs().putUserBoolean("hasrequestpermission", false);
        HttpRequestManager.shutdown();
        FileDownloader.stopAll();
        RequestManager.cancelAll();
        ServerEngine.getInstance().disconnect();
        ServerEngine.getInstance().clearObservers();

        if (OldPlatformServerEngine.getInstance() != null) {
            OldPlatformServerEngine.getInstance().clearObservers();
            OldPlatformServerEngine.getInstance().disconnect();
        }

        if (CydedexApp.getInstance().isFcmSupported()) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    String token;
                    try {
                        token = (String) task.getResult();
                    } catch (Exception e) {
                        return;
                    }
                    if (!TextUtils.isEmpty(token)) {
                        Logger.logDebugTagged("FCMIDService", "FCM tokenD  " + token);
                        String uid = LoginManager.getUserId();
                        if (!TextUtils.isEmpty(uid)) {
                            FirebaseMessaging.getInstance().unsubscribeFromTopic(uid);
                        }
                        LoginManager.unbindDevice(token, (i, bundle) -> {
                        });
                    }
                }
            });
        }

        goToLogin();
    }

    boolean loggedOut = false;

    private void goToLogin() {
        AlarmNotifier.getInstance().cancelAllNotifications(getContext());
        LoginManager.logoutRemote(new LoginManager.ResultCallback() {
            @Override
            public void onResult(int errCode) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                LoginManager.clearLoginState();
                Intent intent = new Intent(MeFragment.this.getContext(), StartActivity.class);
                startActivity(intent);
                finishActivity();
            }
        });
    }

    private void loadUserPhoto(final UserInfo user) {
        if (LoginManager.isCydedexUser()) {
            String profile = UserPrefs.getUserString("key_user_profile", "");
            if (!TextUtils.isEmpty(profile)) {
                user.photoid = profile;
            }
            if (!TextUtils.isEmpty(user.photoid)) {
                //  load cache first
                Bitmap cached = BitmapCache.getInstance().get(UrlUtils.buildUrlWithToken(user.photoid));
                if (cached != null && getActivity() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isFragmentReady() && cached != null && !cached.isRecycled()) {
                                photoView.setImageBitmap(cached);
                                //set cache
                                BitmapCache.getInstance().put(UrlUtils.buildUrlWithToken(user.photoid), cached);
                            }
                        }
                    });
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String url = UrlUtils.buildUrlWithToken(user.photoid);
                        final Bitmap photo = DownloadRequest.loadBitmap(url);
                        if (photo != null && getActivity() != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFragmentReady()) {
                                        photoView.setImageBitmap(photo);
                                    }
                                    //set cache
                                    BitmapCache.getInstance().put(UrlUtils.buildUrlWithToken(user.photoid), photo);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }


    private void updateUnreadSpots() {
        if (UserPrefs.getUserBoolean("has_unread_message", false)) {
            customServiceItem.showRedSpot(true);
            contactsItem.showRedSpot(true);
        } else {
            customServiceItem.showRedSpot(false);
            contactsItem.showRedSpot(false);
        }
    }

    private void updateUserInfo(UserInfo user) {
        nameView.setText(user.nickname);
        accountView.setText(LoginManager.getDisplayAccount());
    }

    @Override
    protected void handleEvent(EventMessage event) {
        switch (event.what) {
            case 5:
                updateUserInfo(LoginManager.getUserInfo());
                break;
            case 6:
                loadUserPhoto(LoginManager.getUserInfo());
                break;
            case 214:
                customServiceItem.showRedSpot(true);
                break;
            case 309:
                Boolean hasUnread = (Boolean) event.obj;
                contactsItem.showRedSpot(hasUnread);
                break;
            case 422:
                if (((int) event.obj) == 0) {
                    Logger.logDebugMessage("flag:0");
                } else {
                    Logger.logDebugMessage("flag:1");
                    logout();
                }
                break;
            default:
                break;
        }
    }
}
