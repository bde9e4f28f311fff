/*
 * Hosts a WebView that loads the page named in the fragment arguments, shapes the toolbar, menu
 * and back handling by a business type, and lets the page start subscription purchases through a
 * JavaScript bridge named NativeAPI. A purchase request stores the order id, token, product id and
 * the page's callback function name in fields, checks owned subscriptions, then launches the
 * billing flow. The billing listener feeds handlePurchaseResult, which acknowledges purchases and
 * asks the server for the order state, polling on a timer until a final state or the retry limit.
 * Every outcome goes back to the page by loading "javascript:<callback>(<value>)". The billing
 * connection must be ready before any purchase entry point proceeds.
 */
package com.cydedex.ui.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.common.internal.ImmutableList;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OnKeyboardListener;
import com.google.gson.Gson;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.hybrid.WebViewBridge;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import account.LoginManager;
import app.api.OrderApi;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.DecodePrefs;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Fragment whose toolbar title, navigation behaviour, visible menu items and link interception all
 * depend on businessType, and which owns the billing client and the order-polling timer for
 * purchases started from the page.
 */
public class BrowserFragment extends BaseFragment {

    private final String TAG = "Webview";

    /**
     * Any URL containing one of these substrings is handed to an external VIEW intent by
     * shouldOverrideUrlLoading instead of loading inside this WebView.
     */
    private static final String[] redirectHosts = {"user.vendorapp.example/user/login", "www.vendor.example/zplayer"};

    private WebView webView;

    private ProgressBar progressBar;
    private LinearLayout errorView;
    /**
     * Progress value on a 0..1000 scale, shared by the two progress animators so that the
     * finishing animation continues from wherever the loading animation stopped.
     */
    private int progress = 0;
    /**
     * Raw stack of HistoryEntry objects, pushed when a page finishes and popped on back so the new
     * top entry's title can be put back in the toolbar; loadUrlAndClearHistory empties it.
     */
    private final Stack historyStack = new Stack();
    private View headLine;
    /**
     * Created by initBillingClient; onDestroy ends the connection and clears it only when the
     * client reports ready.
     */
    private BillingClient billingClient;
    private Activity activity;
    private TextView urlView = null,titleView;
    private String title = null;
    private String url = null;
    /**
     * Set when event 419 arrives; onResume and setUserVisibleHint then rewrite the tokenid query
     * value in url and clear the flag.
     */
    private boolean needsTokenRefresh = false;
    /**
     * Filled from the "business_type" argument in onCreate; the values checked in this class
     * include 1 to 10, 20 and 21.
     */
    private int businessType = 0;

    /**
     * Casts the host to AppCompatActivity, so a host of any other type throws ClassCastException;
     * the title is set only when the activity has a support action bar.
     */
    public void setToolbarTitle(int resid) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resid);
        }
    }

    /**
     * Reset to true when a page starts; the error callbacks set it false, and onPageFinished reads
     * it to choose between showing the page and showing the error view.
     */
    private boolean loadSuccess = true;

    /**
     * These ids connect the items added in onCreateOptionsMenu to the visibility rules in
     * onPrepareOptionsMenu and the actions in onOptionsItemSelected, so they must stay distinct.
     */
    private static final int ITEM_MENU_DEVICE_SETTING = 3;
    private static final int ITEM_MENU_DISCOVERY = 9;
    private static final int MENU_ITEM_BACK = 10;
    private static final int MENU_ITEM_FORWARD = 11;

    /**
     * productId is written only by webAction; while it is empty, startsWith("vdr") is false and
     * the order calls use the second endpoint family.
     */
    String accountId="",profileId="",productId="";
    int isUp = 0;

    /**
     * Two request codes keep the single-Uri and the Uri-array file chooser results apart in
     * onActivityResult; each callback field holds at most one pending chooser.
     */
    private final int fileChooserRequestCode = 1;
    private final int fileChooserRequestCodeLollipop = 2;
    private ValueCallback fileUploadCallback;
    private ValueCallback fileUploadCallbackLollipop;

    /**
     * The argument keys written here must match those that onCreate reads back.
     */
    public static BrowserFragment newInstance(String loadTitle, String loadUrl, int busType) {
        BrowserFragment fragment = new BrowserFragment();
        Bundle bundle = new Bundle();
        bundle.putString("load_title", loadTitle);
        bundle.putString("load_url", loadUrl);
        bundle.putInt("business_type", busType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts whichever activity handles ACTION_VIEW for the URL; the action sheet's second button
     * uses it to open the current page outside the app.
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Posts event 308 through NavigationHelper and reopens MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP so the activities above it close; finishActivity runs even when the
     * fragment is detached.
     */
    private void backToMain() {
        if (getActivity() != null) {
            NavigationHelper.openPlayer(new EventMessage(308));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finishActivity();
    }

    /**
     * Set only by the billing setup callbacks; every purchase entry point refuses to proceed while
     * it is false, and initBillingClient returns early while it is true.
     */
    public boolean billingReady=false;

    /**
     * Synchronized because the billing listener and other paths can call it. An OK result without
     * a purchase list falls back to asking the server by order id; a list has each purchase
     * acknowledged, which then starts polling.
     */
    private synchronized void handlePurchaseResult(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                queryPayResult();
                return;
            }
            Logger.info("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());
            Iterator iterator = purchases.iterator();
            while (iterator.hasNext())
            {
                Purchase purchase = (Purchase) iterator.next();
                Logger.info("GooglePay", "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                acknowledgePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Logger.info("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");
            // An already-owned item is reported to the server as a failure; once the report
            // succeeds, the page receives callback(false).
            sendPayFailToServer(billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.info("GooglePay", "onPurchasesUpdated USER_CANCELED:");
            // On a user cancel the page first gets callback(2) and then, if the failure report
            // succeeds, a second call with false.
            String callbackJs = "javascript:" + callbackFunction + "(2)";
            webView.loadUrl(callbackJs);
            sendPayFailToServer(billingResult.getResponseCode());
        } else {
            // For any other response code the code is shown in a toast and reported, and the page
            // receives callback(1).
            AppUtils.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            sendPayFailToServer(billingResult.getResponseCode());
            String callbackJs = "javascript:" + callbackFunction + "(1)";
            webView.loadUrl(callbackJs);
        }
    }


    /**
     * Stops any polling left from an earlier order, confirms that the device supports
     * subscriptions, then asks for owned subscriptions before launching the flow. When the
     * owned-purchase query is not OK, nothing further happens and the page gets no callback.
     */
    private void startSubscriptionPurchase(String prdlid, String accountid, String profileid, int isup, String enableTrialStr, String skuid) {
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        if (billingClient.isFeatureSupported("subscriptions").getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(hostActivity, "not support billingClient feature", Toast.LENGTH_SHORT).show();
            return ;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(), (billingResult, purchaseList) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // The shared list is refilled on every request with the purchased subscriptions
                // that include skuid; launchBillingFlow uses it as the old purchase when
                // upgrading.
                purchases.clear();
                for (Purchase purchase : purchaseList) {
                    ArrayList<String> proIds = new ArrayList<>(purchase.getProducts());
                    for(String id : proIds) {
                        if (id.equals(skuid) && purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED) {
                            purchases.add(purchase);
                        }
                    }
                }
                Logger.info("GooglePay", "query purchase start: " + prdlid);
                BrowserFragment.this.launchBillingFlow(prdlid, accountid, profileid, isup, enableTrialStr);
            }
        });
    }

    /**
     * Each call creates a new Timer whose task runs on the timer's own thread. A true flag re-runs
     * queryPayResult and a false flag re-runs pollPayResult, so a series keeps calling the same
     * server query that started it.
     */
    private void startSearchTimer(boolean isQuerypay) {

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (isQuerypay) {
                    queryPayResult();
                } else {
                    pollPayResult();
                }
            }
        };
        // Callers start the timer only when searchCount is 0, so a series of negative answers
        // creates one timer rather than one per answer.
        searchTimer = new Timer();
        searchTimer.schedule(task, 10000, 10000);// 延迟10秒，然后每隔10秒 轮询一次。

    }

    private Timer searchTimer;
    /**
     * Volatile because the JavaScript bridge thread writes it and the timer and network callbacks
     * read it.
     */
    private volatile String orderId;
    private volatile String token;
    /**
     * Name of the page's JavaScript function; each payment result is delivered by loading
     * "javascript:" plus this name and an argument list.
     */
    private String callbackFunction;
    /**
     * Counts negative server answers in the current polling series; it returns to 0 once it passes
     * 6.
     */
    private int searchCount = 0;

    private List purchases = new LinkedList();

    /**
     * Only PURCHASED purchases go on; pending ones are ignored. Acknowledgement is requested only
     * when it has not happened yet, and its response is only logged.
     */
    private void acknowledgePurchase(Purchase purchase) {
        Logger.info("GooglePay", "getPurchaseState:" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Logger.info("GooglePay", "acknowledgePurchase responcode:" + billingResult.getResponseCode());
                    }
                });
            }
            // Server polling starts straight away without waiting for the acknowledgement
            // response.
            pollPayResult();
        }
    }

    // Asks the server for the payment result; retries on a timer until it is known or the retries run out.
    private void queryPayResult() {
        // The product-id prefix picks which order endpoints are called; both branches share the
        // same retry rules. Trace: a first negative state starts the timer and makes searchCount
        // 1, and each tick adds one; if every answer is negative, the count reaches 7 after six
        // ticks, about sixty seconds, which cancels the timer, resets the count and reports
        // failure code 100.
        if (productId.startsWith("vdr")) {
            OrderApi.linkOrderDevice(orderId, 4, token, new OrderApi.OrderDetailListener() {
                @Override
                public void onOrderDetail(int errorCode, int state, String data) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        if (state < 0) {
                            if (searchCount == 0) {
                                startSearchTimer(true);
                            }
                            searchCount++;
                            Logger.info("GooglePay", "---searchCount:" + searchCount);
                            if (searchCount > 6) {
                                if (searchTimer != null) {
                                    searchTimer.cancel();
                                }
                                Logger.info("GooglePay", "---google pay retry fail :" + searchCount);
                                searchCount = 0;
                                sendPayFailToServer(100);
                            }
                        } else if (state == 1) {
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }
                            String callbackJs = "javascript:" + callbackFunction + "(true)";
                            webView.loadUrl(callbackJs);
                            Logger.info("GooglePay", "---google pay success !");
                        }
                    }
                }
            });
            return;
        }
        OrderApi.linkOrderToken(orderId, 4, token, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int errorCode, int state, String data) {
                if (ErrorCodes.isSuccess(errorCode)) {
                    if (state < 0) {
                        if (searchCount == 0) {
                            startSearchTimer(true);
                        }
                        searchCount++;
                        Logger.info("GooglePay", "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }
                            Logger.info("GooglePay", "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            sendPayFailToServer(100);
                        }
                    } else if (state == 1) {
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }
                        String callbackJs = "javascript:" + callbackFunction + "(true)";
                        webView.loadUrl(callbackJs);
                        Logger.info("GooglePay", "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Reports a failure code, either a billing response code or 100 for retries that ran out, to
     * one of two endpoints chosen by the product-id prefix. The page gets callback(false) only
     * when the report succeeds; a failed report is only logged.
     */
    private void sendPayFailToServer(int code) {
        if (productId.startsWith("vdr")) {
            OrderApi.reportOrderError(orderId, code, new OrderApi.OrderCodeListener() {
                @Override
                public void onOrderCode(int errorCode, String data) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        Logger.info("GooglePay", "sendPayFail2Server ok");
                        String callbackJs = "javascript:" + callbackFunction + "(false)";
                        webView.loadUrl(callbackJs);
                        return;
                    }
                    Logger.info("GooglePay", "sendPayFail2Server fail");
                }
            });
            return;
        }
        OrderApi.reportOrderFailure(orderId, code, new OrderApi.OrderCodeListener() {
            @Override
            public void onOrderCode(int errorCode, String data) {
                if (ErrorCodes.isSuccess(errorCode)) {
                    Logger.info("GooglePay", "sendPayFail2Server ok");
                    String callbackJs = "javascript:" + callbackFunction + "(false)";
                    webView.loadUrl(callbackJs);
                    return;
                }
                Logger.info("GooglePay", "sendPayFail2Server fail");
            }
        });
    }

    // Asks the server for the order state after a purchase; retries on a timer until it is known or the retries run out.
    private void pollPayResult() {
        // Same retry rules as queryPayResult, except that any non-negative state counts as
        // success, and the timer it starts calls this method again.
        if (productId.startsWith("vdr")) {
            OrderApi.getOrderDetail(orderId, new OrderApi.OrderDetailListener() {
                @Override
                public void onOrderDetail(int errorCode, int state, String data) {
                    if (ErrorCodes.isSuccess(errorCode)) {
                        if (state < 0) {
                            if (searchCount == 0) {
                                startSearchTimer(false);
                            }
                            searchCount++;
                            Logger.info("GooglePay", "---searchCount:" + searchCount);
                            if (searchCount > 6) {
                                if (searchTimer != null) {
                                    searchTimer.cancel();
                                }
                                Logger.info("GooglePay", "---google pay retry fail :" + searchCount);
                                searchCount = 0;
                                sendPayFailToServer(100);
                            }
                        } else {
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }
                            String callbackJs = "javascript:" + callbackFunction + "(true)";
                            webView.loadUrl(callbackJs);
                            Logger.info("GooglePay", "---google pay success !");
                        }
                    }
                }
            });
            return;
        }
        OrderApi.cancelOrder(orderId, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int errorCode, int state, String data) {
                if (ErrorCodes.isSuccess(errorCode)) {
                    if (state < 0) {
                        if (searchCount == 0) {
                            startSearchTimer(false);
                        }
                        searchCount++;
                        Logger.info("GooglePay", "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            if (searchTimer != null) {
                                searchTimer.cancel();
                            }
                            Logger.info("GooglePay", "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            sendPayFailToServer(100);
                        }
                    } else {
                        if (searchTimer != null) {
                            searchTimer.cancel();
                        }
                        String callbackJs = "javascript:" + callbackFunction + "(true)";
                        webView.loadUrl(callbackJs);
                        Logger.info("GooglePay", "---google pay success !");
                    }
                }
            }
        });
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    public boolean isImmersive() {
        return false;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Uses businessType and url, which onCreate fills from the arguments. The title checks run in
     * sequence, so the checks for types 9, 10, 20 and 21 come after the brand title and replace
     * it.
     */
    @Override
    protected void initView() {
        titleView=(TextView) findView(R.id.common_toolbar_title);

        if (null != statusBarHelper) {

            // Lets the status bar helper adjust the layout when the soft keyboard opens; the
            // keyboard listener does nothing.
            statusBarHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {

                @Override
                public void onKeyboardChange(boolean rt, int code) {
                }
            }).init();
        }


        if (BrandConfig.isImportBrand()&&businessType!=5) {
            Logger.info("dev", "---mBusinessType--" + businessType);
            if(businessType==8)
                setToolbarTitle(R.string.title_cloud_hubbell_sopport);
            else
                setToolbarTitle(R.string.title_cloud_hubbell);
        }
        if (businessType ==9)
        {
            setToolbarTitle(R.string.txt_public_msg);
        }
        if(businessType ==10)
           setToolbarTitle(R.string.txt_pay_mana);
        if(businessType ==20)
           setToolbarTitle(R.string.help);
        if(businessType ==21)
           setTitleText("Tutorial Video");
        webView = (WebView) findView(R.id.web_client);
        progressBar = (ProgressBar) findView(R.id.view_loading);
        headLine = findView(R.id.head_line);
        errorView = (LinearLayout) findView(R.id.ll_errorview);
        // Tapping the error view reloads the fragment's starting url rather than the page that
        // failed, and clears the title history first; without a network it only shows a toast.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    loadUrlAndClearHistory(url);
                } else {
                    AppUtils.showCenteredToast("Network error");
                }
            }
        });

        // The custom navigation handler is installed only for these types. Types 1 and 4 close the
        // activity. Types 3, 5 and 7 step back in WebView history, and call navigateBack when
        // there is none.
        if (businessType == 1 ||
                businessType == 3||
                businessType==4||
                businessType==5 ||
                businessType==7) {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("onclick mBusinessType:" + businessType);
                    if (businessType == 1 ||businessType==4) {
                        finishActivity();
                    } else if (businessType == 3 ||
                            businessType == 5||businessType==6
                            ||businessType==7) {
                        if (webView != null) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else
                                navigateBack();
                        }
                    }

                }
            });

        }

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The debugging switch comes from a stored preference; the NoSuchMethodError catch covers
        // runtimes where the WebView class lacks this static method.
        try {
            boolean debug = DecodePrefs.getDecodeBoolean("key_is_webview_debug", false);
            WebView.setWebContentsDebuggingEnabled(debug);
        } catch (NoSuchMethodError e) {
            Logger.debug("Webview do not have setWebContentsDebuggingEnabled method.");
        }
        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        // Pages load without the cache by default; when the device is offline at setup, the mode
        // changes so cached copies can still be shown.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (!CommonUtils.isNetworkAvailable(hostActivity))
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);
        settings.setAllowFileAccessFromFileURLs(true);
        // With a signed-in display account, the prefix becomes
        // "User/<account>/<platform>/<versionName>/<versionCode>/[<platform>,<versionName>,<versionCode>]/GooglePay/PFV4/"
        // before the default agent. With no account it is just "/PFV4/" plus the default agent.
        String userAgent = WebSettings.getDefaultUserAgent(hostActivity);
        String displayAccount = LoginManager.getDisplayAccount();
        String googleStr ="";
        if (!TextUtils.isEmpty(displayAccount)) {
            String user = "User/" + displayAccount + "/" + UrlConfig.platformName() + "/" +CydedexApp.getVersionName()+"/"+CydedexApp.getVersionCode() +  "/[" + UrlConfig.platformName() + "," + CydedexApp.getVersionName() + "," + CydedexApp.getVersionCode() + "]";
            googleStr = user + "/GooglePay";

        }

        String webMark = googleStr + "/PFV4/";

        settings.setUserAgentString(webMark + userAgent);
        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new PageWebViewClient());

        // Exposes the bridge to page scripts as the global NativeAPI, passing the starting url
        // rather than the current page.
        webView.addJavascriptInterface(new NativeApiBridge(hostActivity,webView, this.url,this), "NativeAPI");

        // The billing client starts here only for a starting URL that contains one of the
        // subscription page markers; onPageStarted repeats the same check for pages reached later.
        if (this.url != null && (url.contains("androidsubscribe") || url.contains("clips-service-androidsubscribe") || url.contains("subscribe-plan-android")
                || url.contains("subscribe-plan-maxc-android")|| url.contains("cloud/subscribe-vault"))) {
            initBillingClient();
        }
    }

    /**
     * Handles the two action sheet buttons, index 0 reloading and index 1 opening the current URL
     * outside the app; other indexes are ignored.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {
        @Override
        public void onOtherButtonClick(int index) {
            switch (index) {
                case 0:
                    // refresh
                    webView.reload();
                    break;
                case 1:
                    // open in browser
                    openInBrowser(webView.getUrl());
                    break;
            }
        }

        @Override
        public void onDismiss(boolean shown) {

        }
    };

    /**
     * Shows the argument title, loads the starting URL, and hides the toolbar for types 5 and 7.
     * Type 7 also turns headLine into a white status-bar spacer through ImmersionBar, and
     * onPageFinished later switches it against the toolbar by route.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        Logger.trace();

        if (!TextUtils.isEmpty(title))
            setTitleText(title);
        if (!TextUtils.isEmpty(url)) loadUrlAndClearHistory(url);

        if (businessType ==5)
        {
            getToolbar().setVisibility(View.GONE);

        }
        if(businessType==7)
        {
            getToolbar().setVisibility(View.GONE);
            headLine.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            statusBarHelper.init();
            ImmersionBar.setStatusBarView(this, headLine);
        }


    }

    /**
     * Passes the chooser result to whichever callback is waiting. The single-Uri callback gets
     * null on cancel or a missing intent, the array callback gets FileChooserParams.parseResult,
     * and clearing the field lets the next chooser open.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == this.fileChooserRequestCode) {
            if (null == fileUploadCallback) {
                return;
            }
            Uri result = intent == null || resultCode != Activity.RESULT_OK ? null
                    : intent.getData();
            fileUploadCallback.onReceiveValue(result);
            fileUploadCallback = null;
        } else if (requestCode == fileChooserRequestCodeLollipop) {
            if (null == fileUploadCallbackLollipop) {
                return;
            }
            fileUploadCallbackLollipop.onReceiveValue(WebChromeClient.FileChooserParams
                    .parseResult(resultCode, intent));
            fileUploadCallbackLollipop = null;
        }

    }

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu; the arguments are read here so
     * the view setup that follows can use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        title = stringFromArguments("load_title");
        url = stringFromArguments("load_url");

        businessType = intFromArguments("business_type", 0);

    }

    /**
     * Adds all four items shown as actions; onPrepareOptionsMenu decides which are visible, and
     * any exception while adding them is swallowed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.add(Menu.NONE, MENU_ITEM_BACK, Menu.NONE, "BACK")
                    .setIcon(R.drawable.web_browser_close_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, MENU_ITEM_FORWARD, Menu.NONE, "FORWARD")
                    .setIcon(R.drawable.menu_icon_forward)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, ITEM_MENU_DEVICE_SETTING, Menu.NONE, getString(R.string.delete))
                    .setIcon(R.drawable.menu_icon_device_setting_general)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(Menu.NONE, ITEM_MENU_DISCOVERY, Menu.NONE, getString(R.string.txt_title_discovery_private))
                    .setIcon(R.drawable.menu_icon_discovery)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        } catch (Exception ex) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Cancelling the timer stops server polling after the fragment is gone. The billing connection
     * is ended, and MainActivity.subscriptionChecked reset, only when the client is ready.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            Logger.info("GooglePay", "-----endConnection-----");
            billingClient = null;
            MainActivity.subscriptionChecked=false;
        }
    }

    /**
     * Removes the WebView's children and destroys it, then clears the field so the rest of the
     * code can see that the view is gone.
     */
    @Override
    public void onDestroyView() {

        Logger.trace();

        if (null != webView) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    /**
     * Pauses the WebView while the fragment is hidden by a fragment transaction and resumes it
     * when shown again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.debug("------onHiddenChanged--------------" + hidden);
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }

    }

    /**
     * The back item calls navigateBack in both branches, so it leaves the fragment instead of
     * stepping back in page history; when the WebView cannot go back, it does nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ITEM_MENU_DEVICE_SETTING) {

            ActionListSheet.createBuilder(getContext(), getParentFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(R.string.browser_refresh), getResources().getString(R.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel")
                    .setListener(actionSheetListener).show();

            return true;
        } else if (item.getItemId() == MENU_ITEM_BACK) {
            Logger.debug("--MENU_ITEM_BACK--url:" + webView.getUrl());
            if (webView != null) {
                if (webView.canGoBack()) {
                    if (webView.getUrl().contains("paymentmanagement")) {
                        navigateBack();
                    } else
                        navigateBack();
                }
            }

            return true;
        } else if (item.getItemId() == MENU_ITEM_FORWARD) {
            Logger.debug("--MENU_ITEM_FORWARD--url:" + webView.getUrl());

            if (webView != null) {
                if (webView.canGoForward())
                    webView.goForward();
            }
            return true;
        } else if (item.getItemId() == ITEM_MENU_DISCOVERY) {

            DialogUtils.showAlertDialogRes(hostActivity, R.string.txt_title_discovery_live_demo, R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true,
                    null);
            return true;
        } else {
            Logger.debug("--else--url:" + webView.getUrl());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs again on each invalidateOptionsMenu from doUpdateVisitedHistory and onPageFinished, so
     * the back and forward items follow the WebView history. Back, forward and discovery start
     * hidden. Types 1, 3, 4 and 5 show back when history allows, and only type 1 also shows
     * forward and the settings item. Type 2 shows only discovery, and every other type hides them
     * all.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuSetting = menu.findItem(ITEM_MENU_DEVICE_SETTING);
        MenuItem menuBack = menu.findItem(MENU_ITEM_BACK);
        MenuItem menuForward = menu.findItem(MENU_ITEM_FORWARD);
        MenuItem menuDiscovery = menu.findItem(ITEM_MENU_DISCOVERY);
        if (menuBack != null)
            menuBack.setVisible(false);
        if (menuForward != null)
            menuForward.setVisible(false);
        if (menuDiscovery != null)
            menuDiscovery.setVisible(false);
        Logger.debug("--mBusinessType--" + businessType);
        if (businessType == 1 ||
                businessType == 3||
                businessType == 4||
                businessType == 5) {
            if (webView.canGoBack()) {
                if (menuBack != null)
                    menuBack.setVisible(true);
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            } else {
                if (menuBack != null)
                    menuBack.setVisible(false);
                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            if (businessType == 1) {
                if (webView.canGoForward()) {
                    if (menuForward != null)
                        menuForward.setVisible(true);
                } else {
                    if (menuForward != null)
                        menuForward.setVisible(false);
                }
                if (menuSetting != null)
                    menuSetting.setVisible(true);
            } else {
                if (menuSetting != null)
                    menuSetting.setVisible(false);
            }
        } else if (businessType == 2) {
            if (menuDiscovery != null)
                menuDiscovery.setVisible(true);
            if (menuSetting != null)
                menuSetting.setVisible(false);
            if (menuBack != null)
                menuBack.setVisible(false);
            if (menuForward != null)
                menuForward.setVisible(false);


        } else {
            if (menuSetting != null)
                menuSetting.setVisible(false);
            if (menuBack != null)
                menuBack.setVisible(false);
            if (menuForward != null)
                menuForward.setVisible(false);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Only type 5 acts on resume. With no refresh pending and a network available, it reloads
        // the cloud or discovery start page every time the fragment resumes.
        if (businessType ==5)  {
            if ((!needsTokenRefresh) && url.equals(UrlConfig.cloudUrl()) && CommonUtils.isNetworkAvailable(getContext())) {
                loadUrlAndClearHistory(url);
            }
            if (needsTokenRefresh) {
                if (url.contains("tokenid")) {
                    // The pattern replaces "tokenid=" followed by two or more word characters, so
                    // "...?tokenid=ab12&x=1" becomes "...?tokenid=<current token>&x=1"; a URL
                    // without tokenid leaves the flag set.
                    url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());// tokenid refresh
                    loadUrlAndClearHistory(url);
                    needsTokenRefresh = false;
                }
            }
            if ((!needsTokenRefresh) && url.equals(UrlConfig.discoveryUrl()) && CommonUtils.isNetworkAvailable(getContext())) {

                Logger.debug("mBusinessType:  mUrl: " + url);
                loadUrlAndClearHistory(url);
            }
        }
    }

    @Override
    protected void onEvent(EventMessage msg) {
        super.onEvent(msg);
        switch (msg.what) {
            // Only event 419 is handled; it marks the token in the URL for replacement on the next
            // resume or visibility change.
            case 419:
                needsTokenRefresh = true;
                break;
        }
    }


    /**
     * Returning true consumes the back press and false leaves it to the host. The page checks
     * below are not exclusive: several only evaluate a script or call navigateBack and then fall
     * through to later checks and the final history step.
     */
    @Override
    public boolean onBackPressed() {
        Logger.info(TAG, "--onBackPressed--" + webView.getUrl());

        // With no page loaded, type 3 returns to the main screen; all types then let the host
        // handle the press.
        if (webView.getUrl() == null) {
            if (businessType == 3)
                backToMain();
            return false;
        }

        if (webView.getUrl().contains("application/user/support/success.html") ){

            // On the support success page, the page's historyBack script handles back entirely,
            // and its result is ignored.
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {

                }
            });
            return true;
        }

        // The script result arrives as a JSON string, so a JavaScript true shows up as "true";
        // only that value closes the activity. The code then continues to the checks below.
        if (webView.getUrl().contains("/application/cloud/clips-service-androidsubscribe.html" )){
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value) {

                    Log.e("aaa","===============  historyBackb  "+value);
                    if (value.contentEquals("true")){
                        Log.e("aaa","回去");

                        finishActivity();

                }else {
                        Log.e("aaa","停止");

                    }

            }});
        }
        // Trial pages whose URL has both "is_trial" and "switchable" follow the same rule: the
        // page's historyBack result decides whether the activity closes.
        if(webView.getUrl().contains("is_trial") && webView.getUrl().contains("switchable")){
            Log.e("aaa", "=============== aaa");
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback<String>()
            {
                @Override
                public void onReceiveValue(String value) {

                    Log.e("---","===============  historyBackc  "+value);
                    if (value.contentEquals("true")){
                        Log.e("aaa","回去a");

                        finishActivity();

                    }else {
                        Log.e("aaa","停止a");

                    }
                }
            });
        }

        if (webView.getUrl().contains("application/cloud/clips-service-order-detail.html")){
            Log.e("aaa", "---------------------" + " 000");
            navigateBack();
        }
        if (webView.getUrl().contains("application/cloud/select-devices-android.html")){
            Log.e("aaa", "---------------------" + " 001");
            navigateBack();
        }

        if (webView.getUrl().contains("application/cloud/androiddetail.html" )){
            Log.e("aaa", "---------------------" + " 002");
            navigateBack();
        }


        // On the support index page the fragment navigates back and still reports the press as
        // unhandled to the host.
        if (webView.getUrl().contains("application/user/support/index.html"))
        {
            navigateBack();
            return false;
        }

        if (webView.getUrl().contains("paymentmanagement")) {
            navigateBack();
            return true;
        }

        // The default path steps back in WebView history and pops the title stack, restoring the
        // new top entry's title when it has one; any exception counts as handled.
        try {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    if (!historyStack.isEmpty())
                        historyStack.pop();
                    if (!historyStack.isEmpty() && !TextUtils.isEmpty(((HistoryEntry) historyStack.peek()).title))
                        setTitleText(((HistoryEntry) historyStack.peek()).title);

                    return true;
                } else {
                    if (businessType == 3)
                        backToMain();
                }
            }
            return false;
        } catch (Exception ex) {
            return true;
        }

    }

    /**
     * Posted to the UI thread because the JavaScript bridge calls it from a WebView background
     * thread. On API 23 and later, a missing CALL_PHONE permission triggers a request with code
     * 101 and the number is not dialled; below API 23 nothing happens.
     */
    void dialPhoneNumber(final String phoneNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
                    String[] permissions = {
                            Manifest.permission.CALL_PHONE
                    };
                    String permission = permissions[0];
                    if (hostActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        hostActivity.requestPermissions(permissions, 101);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + phoneNumber);
                        intent.setData(data);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Writes to the custom toolbar title view found in initView; it does nothing when the layout
     * has no such view.
     */
    public void setTitleText(String s) {

        if (titleView==null)
            return ;
        titleView.setText(s);

    }

    /**
     * Rewrites the tokenid value in url without loading it and clears the flag; it also pauses or
     * resumes the WebView to match visibility once the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (needsTokenRefresh) {
            if (url.contains("tokenid")) {
                url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());// tokenid refresh
                needsTokenRefresh = false;
            }
        }
        if (webView != null){
            if(!isVisibleToUser){
                webView.onPause();
            } else {
                webView.onResume();
            }
        }
    }

    /**
     * Toggles the WebView itself rather than the progress bar: the page is hidden while it starts
     * and shown at 75 percent, on finish or on a script timeout.
     */
    private void setProgressVisible(boolean set) {
        if (webView == null || progressBar == null) {
            return;
        }

        webView.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private ValueAnimator progressAnimator;

    /**
     * Runs the bar from the current progress to 1000 over 500 ms and hides it at the end; if
     * loading had reached 600, it animates 600 to 1000.
     */
    private void resetProgressAnimation() {
        progressAnimator = ValueAnimator.ofInt(progress, 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (int) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        progressAnimator.start();
    }

    /**
     * Routes script alerts, confirms and prompts to app dialogs; returning true from these
     * handlers means the app must resolve the JsResult itself, or the page's script stays blocked.
     */
    class WebChromeClientEx extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Literal backslash-n sequences in the message become real line breaks before display.
            DialogUtils.showDialogWithMessage(getActivity(), message.replace("\\n", "\n"), R.string.ok, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be dismissed, so the negative button cancels and any other button
            // confirms.
            DialogUtils.showCustomDialog(hostActivity, message.replace("\\n", "\n"), R.string.no, R.string.yes, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                        result.cancel();
                    else
                        result.confirm();
                }
            });

            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            final EditText input = new EditText(hostActivity);

            // The cancel listener resolves the prompt when the dialog is dismissed without a
            // button, so the page's prompt call never hangs.
            DialogUtils.showInputDialog(hostActivity, input, message, defaultValue, R.string.ok, R.string.cancel, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        result.confirm(input.getText().toString());
                    } else {
                        result.cancel();
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });

            return true;
        }

        @Override
        public boolean onJsTimeout() {
            setProgressVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The page is shown once loading reaches 75 percent rather than waiting for
            // onPageFinished.
            if (75 <= newProgress) {
                setProgressVisible(true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.info(TAG, "onReceivedTitle:" + title);
            if (!TextUtils.isEmpty(title)) {
                // Below API 23 HTTP errors have no callback of their own, so a title containing
                // "404", "500" or "Error" is treated as a failed load. Titles from the page go to
                // the toolbar except for the import brand.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadSuccess = false;
                    }
                }

                try {
                    if (!BrandConfig.isImportBrand())
                        setTitleText(title);
                } catch (Exception ex) {

                }

            }
        }


        //扩展浏览器Android 5.0以上上传文件操作
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {

            // A chooser still waiting gets null first, since WebView expects every chooser
            // callback to be answered before a new one starts.
            if (fileUploadCallbackLollipop != null) {
                fileUploadCallbackLollipop.onReceiveValue(null);
                fileUploadCallbackLollipop = null;

            }
            fileUploadCallbackLollipop = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Only images can be chosen. When no activity can handle the request, the callback is
            // dropped and returning false tells WebView that no chooser opened.
            try {
                startActivityForResult(intent, fileChooserRequestCodeLollipop);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                fileUploadCallbackLollipop = null;
                AppUtils.showShortToast("Cannot Open File Chooser");
                return false;
            }

            return true;

        }

        /**
         * These overloads are not annotated overrides; the one- and three-argument forms forward
         * to the two-argument form, which ignores the accept type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            // While an earlier single-Uri request is still waiting, new requests are ignored.
            if (fileUploadCallback != null) {
                return;
            }

            fileUploadCallback = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            getString(R.string.title_dlg_more_feedback_select_image);
            startActivityForResult(intent, fileChooserRequestCode);

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }
    }

    class PageWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Refreshing the options menu on each history change keeps the back and forward items
            // in step with the WebView.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load without asking the user, so such pages end in
            // an error callback.
            handler.cancel();
        }

        /**
         * Returning true stops the WebView from loading the URL. "tel:" links open the dialer and
         * the listed hosts open externally. For other types the WebView loads everything else.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.info(TAG, "shouldOverrideUrlLoading url:" + url);

            if ((url!=null) && (url.startsWith("tel:"))) {
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                hostActivity.startActivity(intent);
                return true;
            }

            for (String host : redirectHosts) {
                if ((url!=null) && url.contains(host)) {
                    Intent redirectIntent = new Intent(Intent.ACTION_VIEW);
                    redirectIntent.setData(Uri.parse(url));
                    startActivity(redirectIntent);
                    return true;
                }
            }

            // For type 5 only the cloud, discovery, store, promotion and deals pages stay inside
            // the WebView. Other links leave it, going to the subscription lead screen for trial
            // pages when the brand check passes and to WebLauncher otherwise.
            if (businessType == 5) {
                if (!(url.equals(UrlConfig.cloudUrl()) || url.equals(UrlConfig.discoveryUrl()) ||url.equals(BrandConfig.storeUrl)||url.equals("https://www.vendor.example/store"))
                        && !url.equals(UrlConfig.propagandaUrl())
                        && !url.equals(UrlConfig.dealsUrl())) {
                    if (BrandConfig.isSmartzBrand()&&url.contains("is_trial") && url.contains("switchable")) {
                        Intent subscribeIntent = new Intent(hostActivity, SubscribeLeadActivityNew.class);
                        subscribeIntent.putExtra("trialurl", url);
                        hostActivity.startActivity(subscribeIntent);

                    } else {
                        WebLauncher.openExternalUrl(hostActivity, url);
                    }
                    return true;
                }
                return false;
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {

            Logger.info(TAG, "onPageFinished =isLoadSuccess:" + loadSuccess);

            // A successful load refreshes the menu, lets images load, runs the finishing bar
            // animation and shows the page. A failed load leaves only the error view visible.
            if (loadSuccess) {

                getActivity().invalidateOptionsMenu();
                Logger.trace();

                if (!view.getSettings().getLoadsImagesAutomatically())
                    view.getSettings().setLoadsImagesAutomatically(true);

                resetProgressAnimation();
                setProgressVisible(true);
                if (null != urlView) urlView.setVisibility(View.GONE);
                String titles = view.getTitle();
                // Titles longer than 20 characters keep their first 18 plus "...", so a
                // 25-character title becomes 21 characters.
                if (titles != null && titles.length() > 20) titles = titles.substring(0, 18) + "...";
                HistoryEntry current = new HistoryEntry(url, titles);
                // HistoryEntry equality compares URLs, so returning to a URL already on the stack
                // pushes nothing new.
                if (url != null && !historyStack.contains(current)) historyStack.push(current);
            } else {

                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);

            }
            // For type 7 the four main hash routes of the bundle URL show the headLine spacer in
            // place of the toolbar; every other route shows the toolbar again.
            if (businessType == 7) {
                if ((webView.getUrl().equals(UrlConfig.bundleUrl() + "#/subscribe")) || (
                        webView.getUrl().equals(UrlConfig.bundleUrl() + "#/manage")) || (
                        webView.getUrl().equals(UrlConfig.bundleUrl() + "#/explore")) || (webView.getUrl().equals(UrlConfig.bundleUrl() + "#/"))) {

                    getToolbar().setVisibility(View.GONE);
                    headLine.setVisibility(View.VISIBLE);
                } else {
                    getToolbar().setVisibility(View.VISIBLE);
                    headLine.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            Logger.info(TAG, "onPageStarted url=" + url);
            if (url.contains("androidsubscribe") || url.contains("clips-service-androidsubscribe") || url.contains("subscribe-plan-android" )
                || url.contains("subscribe-plan-maxc-android" )|| url.contains("cloud/subscribe-vault")) {
                    // initBillingClient returns at once when the client is already connected, so
                    // repeated subscription pages do not reconnect.
                    initBillingClient();
            }

            // Each new load resets the error state, hides the page and starts the ten-second
            // loading animation on a 1000-step bar.
            loadSuccess = true;
            setProgressVisible(false);
            errorView.setVisibility(View.GONE);
            progressBar.setMax(1000);
            animateLoadProgress(progressBar);
            if (urlView != null) {
                urlView.setText(url);
                urlView.setVisibility(View.VISIBLE);
            }
            // Type 10 switches the toolbar title between the billing history and payment
            // management titles by URL.
            if (businessType ==10) {
                if (url.contains("billinghistory")) {
                    setToolbarTitle(R.string.txt_pay_mana_his);
                }else if(url.contains("paymentmanagement")){
                    setToolbarTitle(R.string.txt_pay_mana);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.info(TAG, "onReceivedError =errorCode:" + errorCode);

            // From API 23 this older callback is ignored, because the request-based overload below
            // covers those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);

            loadSuccess = false;

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            Logger.info("Webview", "onReceivedHttpError url = " + request.getUrl());

            // Only a 404 or 500 for the exact starting url counts; errors for later pages or
            // sub-resources are only logged.
            if (request.getUrl().toString().equals(url)) {
                int statusCode = errorResponse.getStatusCode();
                Logger.info("Webview", "onReceivedHttpError code = " + statusCode);
                if (404 == statusCode || 500 == statusCode) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadSuccess = false;
                }
            }
        }


        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // only a main-frame failure shows the error view
            if (request.isForMainFrame()) {
                Logger.info(TAG, "onReceivedError =M:");
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;

            }
        }
    }

    /**
     * Moves from 0 to 800 over ten seconds with deceleration and never hides the bar, so on a
     * 1000-step bar loading stalls near 80 percent until resetProgressAnimation finishes it.
     */
    private void animateLoadProgress(final ProgressBar progressBar) {

        progressAnimator = ValueAnimator.ofInt(0, 800);
        progressAnimator.setDuration(10 * 1000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (int) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                progressBar.postInvalidate();

            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                BrowserFragment.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });

        progressAnimator.start();
    }

    /**
     * Clears only the title stack, not the WebView's own back history; clearView blanks the old
     * content before the new URL loads.
     */
    private void loadUrlAndClearHistory(String url) {
        historyStack.clear();
        webView.clearView();
        webView.loadUrl(url);
    }

    /**
     * Pairs a finished page's URL with its shortened title. equals compares only the URL and also
     * matches a plain String equal to that URL.
     */
    class HistoryEntry {

        public String url;
        public String title;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj instanceof HistoryEntry) {

                return url.equals(((HistoryEntry) obj).url);
            } else if (obj instanceof String) {
                return obj.equals(url);
            } else {
                return false;
            }
        }

    }

    /**
     * data is inserted as raw script, so "2" reaches the page as the number 2; a string value
     * would need its own quotes.
     */
    private void callJsCallback(String data) {
        String callbackJs = "javascript:" + callbackFunction + "(" + data + ")";
        webView.loadUrl(callbackJs);
    }

    private boolean initialized = false;

    /**
     * The connection is made asynchronously, so billingReady turns true only later. A payment
     * request that arrives before setup finishes gets the not-ready toast; a lost connection sets
     * the flag false again.
     */
    private void initBillingClient(){
        activity = getActivity();
        if (billingReady) {
            Logger.info("GooglePay", "---init--bBillingClientReady------"+billingReady);
            return;
        }

        // All purchase results from the billing flow arrive here and go to handlePurchaseResult;
        // MainActivity.subscriptionChecked is then cleared.
        PurchasesUpdatedListener listener = (billingResult, purchases) -> {
            Logger.info("GooglePay", "onPurchasesUpdated getDebugMessage:" +billingResult.getDebugMessage());
            Logger.info("GooglePay", "onPurchasesUpdated code:" +billingResult.getResponseCode() + " mOrderId:" +orderId);
            BrowserFragment.this.handlePurchaseResult(billingResult, purchases);
            MainActivity.subscriptionChecked = false;
            Logger.info("GooglePay", "*****subscribe end*****");
        };

        billingClient = BillingClient.newBuilder(activity)
                .setListener(listener).enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    Logger.info("GooglePay", "BillingClient startConnection successful!");
                    billingReady = true;
                } else {
                    Logger.info("GooglePay", "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.info("GooglePay", "---onBillingServiceDisconnected--");
                billingReady = false;
            }
        });


    }

    /**
     * Asks for the details of a single subscription product and goes on only when the query is OK
     * with exactly one result; any other outcome shows a toast and sends callback(2).
     */
    private void launchBillingFlow(String prd_id, String account_id, String profile_id, int is_up, String enableTrialStr) {


        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(prd_id)
                                                .setProductType("subs")
                                        .build()))
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if(BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && productDetailsList.size() == 1) {
                Logger.info("GooglePay", "start purchase: " + enableTrialStr);
                ProductDetails productDetails = productDetailsList.get(0);
                String offerToken = "";
                if (productDetails.getSubscriptionOfferDetails() != null) {
                    for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                        Logger.info("GooglePay", "offerDetails: " + new Gson().toJson(offerDetails));
                        // An empty offer string picks the first offer with no tags; otherwise it
                        // picks the first offer whose tags include the string. For example, offers
                        // tagged [] and ["t"] with offer "t" give the second offer's token.
                        if (enableTrialStr.isEmpty()) {
                            if (offerDetails.getOfferTags().isEmpty()) {
                                offerToken = offerDetails.getOfferToken();
                                break;
                            }
                        } else {
                            if (offerDetails.getOfferTags().contains(enableTrialStr)) {
                                offerToken = offerDetails.getOfferToken();
                                break;
                            }
                        }
                    }
                }
                if (offerToken.isEmpty()) {
                    AppUtils.showShortToast("purchase failed!");
                    callJsCallback("2");
                    return ;
                }
                BillingFlowParams.Builder paraBuilder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                                ImmutableList.of(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()))
                        .setObfuscatedAccountId(account_id)
                        .setObfuscatedProfileId(profile_id);

                // Any non-zero is_up needs exactly one tracked purchase that is purchased and
                // auto-renewing, whose token becomes the old token. is_up 1, 2 and 3 map to
                // replacement modes 2, 1 and 5, and any other value to 6.
                if (is_up != 0) {
                    if (purchases.size() == 1 && ((Purchase)purchases.get(0)).getPurchaseState() ==  Purchase.PurchaseState.PURCHASED && ((Purchase)purchases.get(0)).isAutoRenewing()) {
                        int mode = 6;
                        if (is_up == 1) { // immediate upgrade
                            mode = 2;
                        } else if (is_up == 2) {
                            mode = 1;
                        } else if (is_up == 3) {
                            mode = 5;
                        }
                        paraBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(
                                ((Purchase) purchases.get(0)).getPurchaseToken()).setSubscriptionReplacementMode(mode).build());
                    } else {
                        AppUtils.showShortToast("purchase failed!");
                        callJsCallback("2");
                        return ;
                    }
                }

                BillingFlowParams billingFlowParams = paraBuilder.build();
                // The returned result is only logged; the purchase outcome comes later through the
                // PurchasesUpdatedListener set up in initBillingClient.
                BillingResult Result = billingClient.launchBillingFlow(
                        getActivity(),
                        billingFlowParams);
                MainActivity.subscriptionChecked = true;
                Logger.info("GooglePay", "result: " + Result.getResponseCode() + "," + Result.getDebugMessage());
            } else {
                AppUtils.showShortToast("purchase failed!");
                callJsCallback("2");
            }

        });
    }

    /**
     * Page scripts reach these methods through the NativeAPI object, and WebView calls them on a
     * background thread rather than the UI thread.
     */
    public class NativeApiBridge extends WebViewBridge
    {
        public NativeApiBridge(Context context, WebView webView, String webUrl, Object parentObj) {
            super(context, webView, webUrl, parentObj);
        }

        @JavascriptInterface
        public void callPhone(String phoneNumber){
            BrowserFragment.this.dialPhoneNumber(phoneNumber);
        }

        @Override
        @JavascriptInterface
        public void close()
        {
            BrowserFragment.this.finishFragment();
        }

        /**
         * Stores the callback name, order id and token for the result handlers, then starts the
         * purchase only when billing is connected. productId is left unchanged here, so the
         * endpoint choice follows whatever an earlier webAction set.
         */
        @Override
        public void do_payment(String channel, String order_id, String prdid, String account_id, String profile_id, int is_up, String token, String skuid, String callback){
            Logger.info("GooglePay", "payment0: order id:" + order_id + " prd_id:" + prdid + " account_id:" + account_id + " profile_id:" + profile_id + "is_up:" + is_up + "  callback:" + callback);
            callbackFunction = callback;
            orderId = order_id;
            BrowserFragment.this.token = token;
            if (BrowserFragment.this.billingReady) {
                        startSubscriptionPurchase(prdid, account_id, profile_id, is_up, token, skuid);
            } else  {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Reads the order fields from a JSON string; malformed JSON or a wrong field type is
         * swallowed without any callback. For
         * {"order_id":"A1","product_id":"P","is_up":1,"offer":"t"}, prdid falls back to "P", is_up
         * is 1 and the offer is "t".
         */
        @Override
        public void webAction(String action, String data, String callback)
        {
            Logger.info("GooglePay", "payment1 : " + data);
            if (!BrowserFragment.this.billingReady) {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                final JSONObject obj = new JSONObject(data);

                String orderId = "";
                if (obj.has("order_id")) {
                    orderId = obj.getString("order_id");
                    BrowserFragment.this.orderId = orderId;
                }

                String prdid = "";
                if (obj.has("prd_id")) {
                    prdid = obj.getString("prd_id");
                }
                if (TextUtils.isEmpty(prdid))
                {
                    if (obj.has("product_id")) {
                        prdid = obj.getString("product_id");
                    }
                }
                BrowserFragment.this.productId = prdid;

                String account_id = "";
                if (obj.has("account_id")) {
                    account_id = obj.getString("account_id");
                    accountId=account_id;
                }

                String profile_id = "";
                if (obj.has("profile_id")) {
                    profile_id = obj.getString("profile_id");
                    profileId=profile_id;
                }

                int is_up = 0;
                if (obj.has("is_up")) {
                    is_up = obj.getInt("is_up");
                    isUp=is_up;
                }

                if (obj.has("token")) {
                    BrowserFragment.this.token = obj.getString("token");
                }

                String skuid = "";
                if (obj.has("sku_id")) {
                    skuid = obj.getString("sku_id");
                }

                if (obj.has("callback")) {
                    callbackFunction = obj.getString("callback");
                }

                String handleFlag = obj.optString("offer", "");

                String product_type = obj.optString("product_type", "");

                               startSubscriptionPurchase(prdid, account_id, profile_id, is_up,
                                        handleFlag, skuid);

                // The purchase continues asynchronously, so the results use this callback
                // argument, which replaces any callback name read from the JSON.
                callbackFunction = callback;

            } catch (Exception ignored) {
            }
        }

        /**
         * Like webAction, but without the product_id fallback and without setting productId or
         * isUp; a callback name in the JSON stays the one used for results.
         */
        @Override
        public void do_payment(String data){
            Logger.info("Webview", "payment2: " + data);
            if (!BrowserFragment.this.billingReady) {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                final JSONObject obj = new JSONObject(data);

                String orderId = "";
                if (obj.has("order_id")) {
                    orderId = obj.getString("order_id");
                    BrowserFragment.this.orderId = orderId;
                }

                String prdid = "";
                if (obj.has("prd_id")) {
                    prdid = obj.getString("prd_id");
                }

                String account_id = "";
                if (obj.has("account_id")) {
                    account_id = obj.getString("account_id");
                    accountId=account_id;
                }

                String profile_id = "";
                if (obj.has("profile_id")) {
                    profile_id = obj.getString("profile_id");
                    profileId=profile_id;
                }

                int is_up = 0;
                if (obj.has("is_up")) {
                    is_up = obj.getInt("is_up");
                }

                if (obj.has("token")) {
                    BrowserFragment.this.token = obj.getString("token");
                }

                String skuid = "";
                if (obj.has("sku_id")) {
                    skuid = obj.getString("sku_id");
                }

                if (obj.has("callback")) {
                    callbackFunction = obj.getString("callback");
                }
                String enableTrialStr = obj.optString("offer", "");

                String product_type = obj.optString("product_type", "");

                                     startSubscriptionPurchase(prdid, account_id, profile_id, is_up,
                                            enableTrialStr, skuid);

            } catch (Exception ignored) {
            }
        }

    }
}
