/*
 * Hosts one web page in a fragment and adapts the toolbar, title, menu and back handling to a
 * business type read from the fragment arguments. Loading feedback comes from two chained progress
 * animations, an error view, and a stack of visited pages whose titles are restored on back. Page
 * script reaches native code through a bridge registered as "NativeAPI", and its do_payment calls
 * drive a Play Billing subscription purchase: queryThenPay, then launchBillingFlow, then the
 * purchase listener, then acknowledgePurchase, then server-side order polling on a Timer. Every
 * outcome goes back to the page by loading "javascript:" plus the stored callback name. The
 * billing client is started only for subscribe-page URLs, and payments are refused until its
 * connection sets billingReady.
 */
package app.browser;

import android.animation.Animator;
import android.animation.ValueAnimator;

import android.Manifest;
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
import com.google.gson.Gson;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.hybrid.WebViewBridge;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.fragment.WebLauncher;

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

import java.util.List;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.OnKeyboardListener;

import org.json.JSONObject;

/**
 * A single fragment class holds the WebView, its clients, the JavaScript bridge and the billing
 * state, so inner classes and callbacks read and write the same fields directly.
 */
public class BrowserFragment2 extends BaseFragment {

    /**
     * Log tag used by the page-lifecycle logging in both web clients.
     */
    private final String tag = "Webview";
    private WebView webView;
    private TextView toolbarTitle;
    /**
     * Holds the current bar value for both animations, on the 0..1000 scale that onPageStarted
     * sets as the bar's maximum, so the finishing animation can start from wherever the start
     * animation stopped.
     */
    private int progress = 0;
    private LinearLayout errorView;
    /**
     * Holds pages that finished loading successfully, with the current page on top; onBackPressed
     * pops it to find the title to show. Membership is decided by URL alone through
     * HistoryEntry.equals.
     */
    private Stack<HistoryEntry> history = new Stack<HistoryEntry>();

    /**
     * Each animation method stores its new animator here, so the field always refers to the one
     * started most recently.
     */
    private ValueAnimator progressAnimator;
    private TextView urlText = null;
    private ProgressBar progressBar;
    private View headLine;

    /**
     * Initial address from the "load_url" argument. onResume and setUserVisibleHint may rewrite
     * its tokenid parameter, and onReceivedHttpError compares failing requests against it by exact
     * string.
     */
    private String url = null;
    /**
     * Name of the page's JavaScript function that receives payment results; it is set by either
     * do_payment variant and read whenever a "javascript:" callback is built.
     */
    private String callbackName;
    private BillingClient billingClient;
    /**
     * Pending upload callbacks, answered in onActivityResult under request code 1 (uploadMessage)
     * and request code 2 (filePathCallback); each is cleared after one answer.
     */
    private ValueCallback uploadMessage;
    private ValueCallback filePathCallback;

    /**
     * The order id and token are written from bridge calls and read from billing and timer
     * callbacks on other threads, which is why they are volatile.
     */
    private volatile String orderId;
    private volatile String token;
    /**
     * Set by event 419 in onEvent; it is consumed the next time onResume or setUserVisibleHint
     * rewrites the tokenid in url.
     */
    private boolean needsTokenRefresh = false;
    /**
     * Read from the "business_type" argument with a default of 0. It selects the toolbar, title,
     * navigation, menu and URL-interception behaviour throughout the class.
     */
    private int businessType = 0;
    /**
     * Reset to true when a page starts and set to false by any error callback during that load;
     * onPageFinished then chooses between the page and the error view.
     */
    private boolean loadSuccess = true;
    /**
     * Copies of the account and profile ids from the JSON form of do_payment.
     */
    String accountId = "";
    String profileId = "";
    /**
     * typeTwo is the argument passed to the page callback when a purchase cannot be started.
     */
    private final int typeOne = 1;
    private final int typeTwo = 2;

    /**
     * Packs the title and URL into the arguments under "load_title" and "load_url". No
     * business_type key is added here, so onCreate falls back to its default of 0.
     */
    public static BrowserFragment2 newInstance(String title, String url) {
        BrowserFragment2 webFragment = new BrowserFragment2();

        Bundle bundle = new Bundle();
        bundle.putString("load_title", title);
        bundle.putString("load_url", url);

        webFragment.setArguments(bundle);

        return webFragment;
    }

    /**
     * Cancels any polling left from an earlier order so it stops touching the shared retry state,
     * then checks that subscriptions are supported. It then refreshes the owned-purchase list
     * before launching the purchase, because launchBillingFlow reads that list when is_up asks to
     * replace an existing subscription. If the purchase query returns a non-OK code, nothing
     * further happens and the page gets no callback.
     */
    private void queryThenPay(String productId, String accountId, String profileId, int is_up, String offerToken, String sku_id) {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // 是否支持订阅
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Returns after only a toast; the page's callback is not called on this path.
            Toast.makeText(hostActivity, "not support billingClient feature", Toast.LENGTH_SHORT).show();
            return;
        }

        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Clearing first keeps purchases from an earlier query out of the single-purchase
                // check in launchBillingFlow.
                purchases.clear();
                for (Purchase purchase : list) {
                    List<String> skus = purchase.getProducts();
                    for (String sku : skus) {
                        // Keeps only owned subscriptions in the PURCHASED state whose product list
                        // contains the requested sku_id, so other subscriptions and pending
                        // purchases cannot become the replacement target.
                        if (sku.equals(sku_id) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            purchases.add(purchase);
                        }
                    }
                }
                Logger.log("GooglePay", "query purchase start");

                // Runs inside the query callback, so the product lookup starts only after
                // purchases has been rebuilt.
                launchBillingFlow(productId, accountId, profileId, is_up, offerToken);
            }
        });

    }

    /**
     * Created fresh by each startPolling call. It is cancelled on success, on retry exhaustion, at
     * the start of a new payment, and in onDestroy.
     */
    private Timer pollTimer;
    private Activity activity;

    /**
     * Schedules repeated server checks on a new Timer thread. queryOrder picks queryPayResult, the
     * path for a purchase update that carried no purchase list, or checkPayResult, the path after
     * acknowledgement. The first tick happens 10 seconds after the call.
     */
    private void startPolling(boolean queryOrder) {

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (queryOrder) {
                    queryPayResult();
                } else {
                    checkPayResult();
                }
            }
        };
        pollTimer = new Timer();
        // Initial delay and period are both 10,000 ms. Combined with the retry limit of 6, this
        // bounds polling to about 60 seconds after the first pending answer.
        pollTimer.schedule(timerTask, 10 * 1000L, 10 * 1000);

    }

    /**
     * 到出去后，加载的进度的处理
     */
    private void animateLoadingProgress() {
        (progressAnimator = ValueAnimator.ofInt(progress, 1000)).setInterpolator(new LinearInterpolator());
        // The finishing animation runs linearly from the current progress to 1000 in 500 ms. For
        // example, if the start animation had reached 640, the bar covers 640 to 1000 in half a
        // second and then hides in onAnimationEnd.
        progressAnimator.setDuration(500L);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing progress back on every frame lets a later animation start from the value
                // reached here.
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
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The bar hides only when this finishing animation ends; the start animation never
                // hides it.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        progressAnimator.start();
    }


    /**
     * Turns the page's alert, confirm and prompt calls into native dialogs. It also reveals the
     * WebView as loading advances, takes the page title, and opens an image picker for file
     * inputs.
     */
    class BrowserChromeClient extends WebChromeClient {


        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The message replaces the two-character sequence backslash-n with a real newline
            // before display. Returning true tells the WebView the app owns the dialog, so
            // result.confirm must eventually be called or the page's script stays blocked.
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
            DialogUtils.showCustomDialog(hostActivity, message.replace("\\n", "\n"), R.string.no, R.string.yes, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the negative button cancels; any other button confirms, so the page's
                    // confirm() returns true.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        result.cancel();
                    } else {
                        result.confirm();
                    }
                }
            });
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // The EditText is created here and handed to the dialog so the positive-button handler
            // can read what the user typed.
            final EditText input = new EditText(hostActivity);
            DialogUtils.showInputDialog(hostActivity, input, message, defaultValue, R.string.ok, R.string.cancel, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                result.confirm(input.getText().toString());
                            } else {
                                result.cancel();
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing the prompt by back or an outside touch still answers the page
                        // through result.cancel, so its script is never left waiting.
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    }
            );
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            // A long-running script reveals whatever has rendered. Returning false leaves the
            // WebView's default timeout handling in place.
            setWebViewVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // Shows the page once it is 75 percent loaded rather than waiting for onPageFinished,
            // which also reveals it.
            if (75 <= newProgress) {
                setWebViewVisible(true);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.log(tag, "onReceivedTitle:" + title);
            if (TextUtils.isEmpty(title)) {
                return;
            }
            // Below API 23 the request-based onReceivedError is not called, so error pages are
            // detected from their title. A title such as "Error 500" switches to the error view
            // and marks the load failed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadSuccess = false;
                }
            }
            try {
                // The page title replaces the toolbar title only when BrandConfig.isImportBrand()
                // is false; any exception from the title update is ignored.
                if (!BrandConfig.isImportBrand()) {
                    setTitleText(title);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, FileChooserParams fileChooserParams) {
            // An earlier chooser callback that was never answered is resolved with null first,
            // because the WebView expects each callback to be answered once before a new one is
            // used.
            if (BrowserFragment2.this.filePathCallback != null) {
                BrowserFragment2.this.filePathCallback.onReceiveValue(null);
                BrowserFragment2.this.filePathCallback = null;
            }

            BrowserFragment2.this.filePathCallback = filePathCallback;

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker is limited to openable content of any image type.
            contentSelectionIntent.setType("image/*");

            try {
                // Request code 2 routes the picked file to filePathCallback in onActivityResult.
                startActivityForResult(contentSelectionIntent, 2);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // Returning false after clearing the stored callback tells the WebView no chooser
                // was shown, so it handles the callback itself.
                BrowserFragment2.this.filePathCallback = null;
                AppUtils.showShortToast("Cannot Open File Chooser");
                return false;
            }

            return true;
        }
    }

    /**
     * Tracks page loads for the progress bar, error view, history stack and per-type toolbar
     * layout. It also decides which URLs leave the WebView.
     */
    class BrowserWebViewClient extends WebViewClient {

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Rebuilding the menu makes onPrepareOptionsMenu re-read canGoBack and canGoForward
            // after each history change.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.log(tag, "onPageFinished =isLoadSuccess:" + loadSuccess);
            // loadSuccess is still true only if no error callback fired since onPageStarted reset
            // it.
            if (loadSuccess) {
                getActivity().invalidateOptionsMenu();

                Logger.trace();
                // Image loading is switched back on if it was off, so images are never left
                // disabled after a page finishes.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                animateLoadingProgress();
                setWebViewVisible(true);
                if (urlText != null) {
                    urlText.setVisibility(View.GONE);
                }

                String title = view.getTitle();
                // Titles longer than 20 characters are cut to their first 18 plus "...". A
                // 25-character title becomes 21 characters.
                if (title != null && title.length() > 20) {
                    title = title.substring(0, 18) + "...";
                }
                HistoryEntry entry = new HistoryEntry(url, title);
                // contains uses HistoryEntry.equals, which compares URLs, so finishing the same
                // URL again, as on a reload, does not push a second entry.
                if (url != null && !history.contains(entry)) {
                    history.push(entry);
                }
            } else {
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
            if (businessType == 7) {
                // With business type 7, four exact bundle routes count as home screens and show
                // headLine instead of the toolbar. Any other URL, including one of those routes
                // with extra text appended, shows the toolbar.
                boolean isHomeScreen = (webView.getUrl().equals(UrlConfig.bundleUrl() + "#/subscribe")) ||
                        (webView.getUrl().equals(UrlConfig.bundleUrl() + "#/manage")) || (webView.getUrl().equals(UrlConfig.bundleUrl() + "#/explore")) ||
                        (webView.getUrl().equals(UrlConfig.bundleUrl() + "#/"));
                if (isHomeScreen) {
                    getToolbar().setVisibility(View.GONE);
                    headLine.setVisibility(View.VISIBLE);
                } else {
                    getToolbar().setVisibility(View.VISIBLE);
                    headLine.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.log(tag, "onPageStarted url=" + url);

            // Opening a subscribe page starts the billing connection. initBillingClient returns at
            // once if the client is already ready.
            if (url.contains("androidsubscribe") || url.contains("subscribe-plan-android") || url.contains("subscribe-plan-maxc-android")) {
                initBillingClient();
            }

            // Every new page clears the error state and hides the WebView until progress reaches
            // 75 or the page finishes. The bar's maximum is set to 1000 so both animations share
            // one scale.
            loadSuccess = true;
            setWebViewVisible(false);
            errorView.setVisibility(View.GONE);
            // Both animations use this 0..1000 range: the start animation fills it up to 800, and
            // the finishing animation completes it.
            progressBar.setMax(1000);
            animateProgress(progressBar);
            if (urlText != null) {
                urlText.setText(url);
                urlText.setVisibility(View.VISIBLE);
            }
            // For business type 10, the title follows the URL: pages containing "billinghistory"
            // get the history title, and pages containing "paymentmanagement" get the management
            // title.
            if (businessType == 10) {
                if (url.contains("billinghistory")) {
                    setTitleRes(R.string.txt_pay_mana_his);
                } else if (url.contains("paymentmanagement")) {
                    setTitleRes(R.string.txt_pay_mana);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On API 23 and later this legacy overload returns early, leaving main-frame failures
            // to the request-based overload further down.
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.log(tag, "onReceivedError =errorCode:" + errorCode);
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
            Logger.log(tag, "onReceivedHttpError url = " + request.getUrl());
            // Only an HTTP error for the exact initial URL counts, and only status 404 or 500.
            // Failing sub-resources, or later pages in the same WebView, leave the page visible.
            if (request.getUrl().toString().equals(url)) {
                int code = errorResponse.getStatusCode();
                Logger.log(tag, "onReceivedHttpError code = " + code);
                if (404 == code || 500 == code) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadSuccess = false;
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Any certificate error cancels the request, so the load fails instead of continuing.
            handler.cancel();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true means the URL was handled outside the WebView; false lets the WebView
            // load it itself.
            Logger.log(tag, "shouldOverrideUrlLoading url:" + url);
            // A tel: link opens the dialer with the number pre-filled instead of loading in the
            // WebView.
            if (url != null && url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse(url));
                hostActivity.startActivity(intent);
                return true;
            }

            // A URL containing any pattern in externalUrlPatterns is handed to an ACTION_VIEW
            // intent, so it opens outside the fragment.
            for (String externalUrlPattern : externalUrlPatterns) {
                if (url != null && url.contains(externalUrlPattern)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
            if (businessType == 5) {
                // For business type 5, only this fixed set of known URLs, compared by exact
                // string, loads in place.
                if (url.equals(UrlConfig.cloudUrl()) || url.equals(UrlConfig.discoveryUrl()) || url.equals(BrandConfig.storeUrl) || url.equals("https://www.vendor.example/store")
                        || url.equals(UrlConfig.propagandaUrl()) || url.equals(UrlConfig.dealsUrl())) {
                    return false;
                }
                // Every other URL in business type 5 is opened externally through
                // WebLauncher.openExternalUrl.
                WebLauncher.openExternalUrl(hostActivity, url);
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the main document shows the error view; failed images or scripts
            // leave the page visible.
            if (request.isForMainFrame()) {
                Logger.log(tag, "onReceivedError =M:");
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }
    }

    /**
     * Substring patterns checked in shouldOverrideUrlLoading; a matching link leaves the WebView.
     */
    private static final String[] externalUrlPatterns = new String[]{
            "user.service.example/user/login",
            "www.vendor.example/zplayer"

    };
    /**
     * Counts pending answers across both polling paths. A value of 0 means no timer has been
     * started for the current order. It resets to 0 after the seventh pending answer.
     */
    private int retryCount = 0;//订阅验证失败次数
    /**
     * Indices follow the order of setOtherButtonTitles in onOptionsItemSelected: 0 is refresh,
     * which reloads the page, and 1 is open-in-browser, which sends the current URL out through
     * openInBrowser.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {

        @Override
        public void onDismiss(boolean isCancel) {

        }

        @Override
        public void onOtherButtonClick(int index) {
            switch (index) {
                case 0:
                    webView.reload();
                    break;
                case 1:
                    openInBrowser(webView.getUrl());
                    break;
            }
        }

    };

    /**
     * Sends the URL to an ACTION_VIEW intent, letting the system choose the app that opens it.
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);

    }

    // region Billing

    private boolean initialized = false;
    /**
     * Set only by the connection callbacks in initBillingClient. It gates both do_payment variants
     * and skips re-initialisation while true.
     */
    public boolean billingReady = false;


    /**
     * Posts event 308 and brings MainActivity to the front with FLAG_ACTIVITY_CLEAR_TOP, which
     * removes activities stacked above it. finishPage runs even when the fragment has no activity.
     */
    private void backToMain() { //返回键从WebView时调用

        if (getActivity() != null) {

            // The event goes out before MainActivity is started.
            NavigationHelper.openPlayer(new EventMessage(308));
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        finishPage();
    }


    /**
     * Routes the billing result. OK with a purchase list acknowledges each purchase; OK with a
     * null list asks the server about the order through queryPayResult. A user cancel calls the
     * page with 2, any other error calls it with 1 after a toast, and both also report the code to
     * the server. Because sendPayFailToServer calls the page again with false when the report
     * succeeds, a failure can reach the page twice.
     */
    private synchronized void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // With no purchase list, the outcome can only be learned from the server, which starts
            // the linkOrderToken polling path.
            if (purchases == null) {
                queryPayResult();
                return;
            }
            Logger.log("GooglePay", "onPurchasesUpdated ok purchases size:" + purchases.size());
            for (Purchase purchase : purchases) {
                Logger.log("GooglePay", "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                acknowledgePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // An already-owned result only reports the code; the page hears back only through
            // sendPayFailToServer.
            Logger.log("GooglePay", "onPurchasesUpdated ITEM_ALREADY_OWNED");

            sendPayFailToServer(billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Code 2 is what the page receives when the user cancels.
            Logger.log("GooglePay", "onPurchasesUpdated USER_CANCELED:");
            // Loading a "javascript:" URL runs the page's callback, for example
            // "javascript:onPay(2)" if callbackName were "onPay".
            String callbackStr = "javascript:" + callbackName + "(2)";
            webView.loadUrl(callbackStr);

            sendPayFailToServer(billingResult.getResponseCode());
        } else {
            // Any remaining response code is shown to the user, reported to the server, and passed
            // to the page as 1.
            AppUtils.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            sendPayFailToServer(billingResult.getResponseCode());

            String callbackStr = "javascript:" + callbackName + "(1)";
            webView.loadUrl(callbackStr);
        }

    }

    /**
     * Filled by queryThenPay with owned subscriptions matching the requested sku;
     * launchBillingFlow reads it when replacing a subscription.
     */
    private List<Purchase> purchases = new LinkedList<>();

    /**
     * Acts only on purchases in the PURCHASED state; pending or other states are logged and
     * dropped.
     */
    private void acknowledgePurchase(Purchase purchase) {

        Logger.log("GooglePay", "getPurchaseState:" + purchase.getPurchaseState());
        // 如果状态是已经购买
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // 如果trigger没有被确认
            if (!purchase.isAcknowledged()) {

                // The purchase token identifies which purchase is being acknowledged.
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Logger.log("GooglePay", "acknowledgePurchase responcode:" + billingResult.getResponseCode());
                    }
                });

            }
            // The server check starts right after acknowledgement is requested, without waiting
            // for the acknowledgement result, and also runs for purchases that were already
            // acknowledged.
            checkPayResult();
        }
    }

    /**
     * Records the host activity and, unless already ready, builds a new client and starts its
     * connection. billingReady stays false until onBillingSetupFinished reports OK, so a
     * do_payment call that arrives earlier only gets a toast.
     */
    private void initBillingClient() {
        activity = getActivity();
        // A ready client is reused, so repeated subscribe-page loads do not open a second
        // connection.
        if (billingReady) {
            Logger.log("GooglePay", "---init--bBillingClientReady------" + billingReady);
            return;
        }

        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Logger.log("GooglePay", "onPurchasesUpdated getDebugMessage:" + billingResult.getDebugMessage());
                Logger.log("GooglePay", "onPurchasesUpdated code:" + billingResult.getResponseCode() + " mOrderId:" + orderId);
                BrowserFragment2.this.onPurchasesUpdated(billingResult, purchases);
                // Cleared once the purchase flow reports back; launchBillingFlow set it to true
                // when the flow was launched.
                MainActivity.subscriptionChecked = false;
                Logger.log("GooglePay", "*****subscribe end*****");
            }
        };
        // The listener forwards every purchase update to the fragment's synchronized
        // onPurchasesUpdated. Pending purchases are enabled for one-time products.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // The connection is asynchronous; a later disconnect also clears billingReady, so payments
        // are refused until initBillingClient runs again.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logger.log("GooglePay", "BillingClient startConnection successful!");
                    billingReady = true;
                } else {
                    Logger.log("GooglePay", "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }


            @Override
            public void onBillingServiceDisconnected() {
                Logger.log("GooglePay", "---onBillingServiceDisconnected--");
                billingReady = false;
            }
        });
    }

    /**
     * Looks up the subscription product and requires exactly one result. It then picks an offer:
     * when offerToken is empty, the first offer with no tags; otherwise the first offer whose tags
     * include offerToken. For example, with offers tagged [] and ["promo"], "" selects the first
     * and "promo" the second. If no offer matches, the page is called with 2.
     */
    private void launchBillingFlow(String productId, String accountId, String profileId, int is_up, String offerToken) {

        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType("subs").build();
        ImmutableList<QueryProductDetailsParams.Product> productsList = ImmutableList.of(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productsList).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsResult) -> {

            // Any failed lookup, or a result count other than one, ends with the page callback 2
            // and no billing flow.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsResult.size() != 1) {
                AppUtils.showShortToast("purchase failed!");
                callJsCallback(String.valueOf(typeTwo));
                return;
            } else {
                Logger.log("GooglePay", "start purchase: " + productId);
            }

            // The single result is taken as the product to buy.
            ProductDetails productDetails = (ProductDetails) productDetailsResult.get(0);
            String offerTokenNew = "";
            // Only subscription offers are examined; a product without them leaves offerTokenNew
            // empty and ends in failure below.
            if (productDetails.getSubscriptionOfferDetails() != null) {
                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                    String json = new Gson().toJson(offerDetails);
                    Logger.log("GooglePay", "offerDetails: " + json);
                    // An empty tag request means the untagged offer, which the break makes the
                    // first such offer in list order.
                    if (offerToken.isEmpty()) {
                        if (offerDetails.getOfferTags().isEmpty()) {
                            offerTokenNew = offerDetails.getOfferToken();
                            break;
                        }
                    } else if (offerDetails.getOfferTags().contains(offerToken)) {
                        offerTokenNew = offerDetails.getOfferToken();
                        break;
                    }
                }
            }
            // No matching offer means there is nothing to buy, so the page is told 2.
            if (offerTokenNew.isEmpty()) {
                AppUtils.showShortToast("purchase failed!");
                callJsCallback(String.valueOf(typeTwo));
                return;
            }
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails).setOfferToken(offerTokenNew).build()))
                    .setObfuscatedAccountId(accountId).setObfuscatedProfileId(profileId);

            // A non-zero is_up turns the purchase into a change of an existing subscription. It
            // needs exactly one owned purchase that is PURCHASED and auto-renewing; otherwise the
            // page is called with 2.
            if (is_up != 0) {
                // 订阅变更时使用的替换模式
                int replacementMode = 0;
                if (this.purchases.size() != 1
                        || this.purchases.get(0).getPurchaseState() != Purchase.PurchaseState.PURCHASED
                        || !this.purchases.get(0).isAutoRenewing()) {
                    AppUtils.showShortToast("purchase failed!");
                    callJsCallback(String.valueOf(typeTwo));
                    return;
                }

                // is_up maps to the replacement mode passed to the library: 1 gives 2, 2 gives 1,
                // 3 gives 5, and any other non-zero value gives 6.
                if (is_up == 1) {
                    replacementMode = 2;
                } else if (is_up == 2) {
                    replacementMode = 1;
                } else if (is_up == 3) {
                    replacementMode = 5;
                } else {
                    replacementMode = 6;
                }

                // The old purchase token tells the library which subscription is being replaced.
                BillingFlowParams.SubscriptionUpdateParams updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(this.purchases.get(0).getPurchaseToken())
                        .setSubscriptionReplacementMode(replacementMode)
                        .build();
                builder.setSubscriptionUpdateParams(updateParams);
            }

            BillingFlowParams billingFlowParams = builder.build();
            // The flow result is only logged; the purchase outcome arrives later through the
            // purchase listener.
            BillingResult billingResult2 = billingClient.launchBillingFlow(getActivity(), billingFlowParams);
            // Set even when the launch returns an error code; the purchase listener and onDestroy
            // clear it.
            MainActivity.subscriptionChecked = true;
            Logger.log("GooglePay", "result: " + billingResult2.getResponseCode() + "," + billingResult2.getDebugMessage());
        });
    }


    /**
     * Asks the server to link the order with the stored token. A pending status (below 0) starts
     * the 10-second timer on the first answer, and the seventh pending answer stops polling and
     * reports error 100. Status 1 stops polling and calls the page with true. Other statuses and
     * failed requests do nothing.
     */
    private void queryPayResult() {

        OrderApi.linkOrderToken(orderId, 4, token, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int result, int order_status, String order_id) {

                if (!ErrorCodes.isSuccess(result)) {

                } else {
                    // Trace: the first pending answer finds retryCount 0, starts the timer and
                    // counts 1; timer ticks count 2 through 7, and at 7 the limit of 6 is
                    // exceeded.
                    if (order_status < 0) { // 还有查询中的
                        if (retryCount == 0) {
                            startPolling(true);
                        }
                        retryCount++;
                        Logger.log("GooglePay", "---searchCount:" + retryCount);
                        // After giving up, the counter is reset so a later order starts polling
                        // afresh.
                        if (retryCount > 6) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                            }
                            Logger.log("GooglePay", "---google pay retry fail :" + retryCount);
                            retryCount = 0;

                            sendPayFailToServer(100);
                        }
                    } else if (order_status == 1) { // 成功
                        // On success the timer is stopped; retryCount is not reset on this path.
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }
                        String callback = "javascript:" + callbackName + "(true)";
                        webView.loadUrl(callback);

                        Logger.log("GooglePay", "---google pay success !");
                    }

                }
            }


        });
    }

    /**
     * Reports the order id with an error code, either a billing response code or 100 for polling
     * timeout. Only when the server accepts the report is the page called with false; a failed
     * report is just logged.
     */
    private void sendPayFailToServer(int error_num) {
        OrderApi.reportOrderFailure(orderId, error_num, new OrderApi.OrderCodeListener() {
            @Override
            public void onOrderCode(int result, String message) {
                if (ErrorCodes.isSuccess(result)) {
                    Logger.log("GooglePay", "sendPayFail2Server ok");
                    String callback = "javascript:" + callbackName + "(false)";
                    webView.loadUrl(callback);

                } else {
                    Logger.log("GooglePay", "sendPayFail2Server fail");
                }
            }
        });

    }

    /**
     * The same polling scheme as queryPayResult, but through OrderApi.cancelOrder, using
     * startPolling(false) so the timer keeps calling this method. Here any non-negative status
     * counts as success.
     */
    private void checkPayResult() {

        OrderApi.cancelOrder(orderId, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int result, int order_status, String order_id) {
                Log.e("GooglePay", "onResult  result:" + result + "  status:" + order_status + "  orderid:" + order_id);
                if (!ErrorCodes.isSuccess(result)) {

                } else {
                    // A negative status means pending: the first pending answer starts the timer,
                    // and the seventh stops it and reports error 100.
                    if (order_status < 0) {
                        if (retryCount == 0) {
                            startPolling(false);
                        }
                        retryCount++;
                        Logger.log("GooglePay", "---searchCount:" + retryCount);
                        if (retryCount > 6) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                            }
                            Logger.log("GooglePay", "---google pay retry fail :" + retryCount);
                            retryCount = 0;

                            sendPayFailToServer(100);
                        }
                    } else { // 成功
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }

                        String callback = "javascript:" + callbackName + "(true)";
                        webView.loadUrl(callback);

                        // After success, event 428 is posted only when BrandConfig.isSmartzBrand()
                        // is true.
                        if (BrandConfig.isSmartzBrand()) {
                            NavigationHelper.openPlayer(new EventMessage(428));
                        }
                        Logger.log("GooglePay", "---google pay success !");
                    }
                }

            }
        });
    }


    /**
     * Hops to the UI thread, since bridge calls arrive on another thread. On API 23 and later it
     * first checks the CALL_PHONE permission, and if it is missing requests it with code 101 and
     * returns without dialing.
     */
    void callPhone2(final String number) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The dial intent is built only inside this API-level branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] perms =
                            {Manifest.permission.CALL_PHONE};
                    if (hostActivity.checkSelfPermission(perms[0])
                            != PackageManager.PERMISSION_GRANTED) {
                        hostActivity.requestPermissions(perms, 101);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                }
            }
        });
    }

    // endregion Billing


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Reads the URL and business type before the view exists, because initView and onViewReady
        // both depend on them.
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
        url = stringFromArguments("load_url");
        businessType = intFromArguments("business_type", 0);


    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Inflates without attaching; the third argument false leaves attaching the view to the
        // caller.
        return layoutInflater.inflate(R.layout.fragment_browser_a, viewGroup, false);

    }

    @Override
    protected void onViewReady(Bundle savedInstanceState) {
        // Loads the initial URL with a fresh history; webView must already be bound by initView at
        // this point.
        Logger.trace();
        if (!TextUtils.isEmpty(url)) {
            loadUrlClearingHistory(url);
        }

        // Business type 5 hides the toolbar and skips the type-7 setup below.
        if (businessType == 5) {
            getToolbar().setVisibility(View.GONE);
            return;
        }
        // Business type 7 hides the toolbar and uses a white headLine as the status-bar spacer;
        // onPageFinished later toggles between the two per route.
        if (businessType == 7) {
            getToolbar().setVisibility(View.GONE);
            headLine.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            barHelper.init();
            ImmersionBar.setStatusBarView(this, headLine);
        }
    }

    @Override
    protected void initView() {
        // Binds views and applies type-specific titles. It also configures the WebView settings,
        // user agent, clients and bridge, and starts billing for subscribe URLs.
        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        if (barHelper != null) {
            // Keyboard handling is switched on for the bar helper; the change listener is left
            // empty.
            barHelper.keyboardEnable(true, 16).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean bSuccess, int iMessageID) {
                }
            }).init();
        }
        // Title checks run in sequence and later ones win. For example, the import brand with type
        // 10 first sets the cloud title, then the payment-management title.
        if (BrandConfig.isImportBrand() && businessType != 5) {
            Logger.log("tester", "---mBusinessType--" + businessType);
            if (businessType == 8) {
                setTitleRes(R.string.title_cloud_hubbell_sopport);
            } else {
                setTitleRes(R.string.title_cloud_hubbell);
            }
        }
        if (businessType == 9) {
            setTitleRes(R.string.txt_public_msg);
        }
        if (businessType == 10) {
            setTitleRes(R.string.txt_pay_mana);
        }
        if (businessType == 20) {
            setTitleRes(R.string.help);
        }
        if (businessType == 21) {
            setTitleText("Tutorial Video");
        }
        webView = (WebView) findView(R.id.web_client);
        progressBar = (ProgressBar) findView(R.id.view_loading);
        headLine = findView(R.id.head_line);
        errorView = (LinearLayout) findView(R.id.ll_errorview);
        // Tapping the error view reloads the original URL only when the network is available;
        // otherwise it shows a toast.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    loadUrlClearingHistory(url);
                } else {
                    AppUtils.showCenteredToast("Network error");
                }
            }
        });

        // A custom navigation handler is set only for types 1, 3, 4, 5 and 7. Types 1 and 4 close
        // the page, while 3, 5 and 7 step back in the WebView and pop the page when no history is
        // left.
        if (businessType == 1
                || businessType == 3
                || businessType == 4
                || businessType == 5
                || businessType == 7
        ) {
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("onclick mBusinessType:" + businessType);
                    // The type-6 branch inside cannot be reached from this handler, because the
                    // outer condition excludes type 6.
                    if (businessType == 1
                            || businessType == 4) {
                        finishPage();
                    } else if (businessType == 3
                            || businessType == 5
                            || businessType == 6
                            || businessType == 7) {
                        if (webView != null) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                popPage();
                            }
                        }
                    }

                }
            });
        }
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        try {
            // Remote debugging of web contents follows the "key_is_webview_debug" preference and
            // defaults to off.
            WebView.setWebContentsDebuggingEnabled(DecodePrefs.getDecodeBoolean("key_is_webview_debug", false));
        } catch (NoSuchMethodError e) {
            // Version is older to support this function.
            Logger.debug("Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Pages normally bypass the cache; when the network is down the mode switches to
        // cache-else-network so previously cached content can still render.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // This offline check runs once, at view creation, and later connectivity changes do not
        // update it.
        if (!CommonUtils.isNetworkAvailable(hostActivity)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportZoom(false);

        // Lets scripts loaded from file URLs read other file URLs.
        webSettings.setAllowFileAccessFromFileURLs(true);

        // Prefixes the default user agent with account and app details. For account "a", platform
        // "p", version "1.2" and code 12, the prefix is
        // "User/a/p/1.2/12/[p,1.2,12]/GooglePay/PFV4/". Without a logged-in account it is only
        // "/PFV4/".
        String userAgent = WebSettings.getDefaultUserAgent(hostActivity);

        String userInfo = LoginManager.getDisplayAccount();
        String libInfo = "";
        if (!TextUtils.isEmpty(userInfo)) {
            libInfo = "User/" + userInfo + "/" + UrlConfig.platformName() + "/" + CydedexApp.getVersionName() + "/"
                    + CydedexApp.getVersionCode() + "/[" + UrlConfig.platformName() + "," + CydedexApp.getVersionName() + "," + CydedexApp.getVersionCode() + "]";
            libInfo += "/GooglePay";
        }
        // The "/PFV4/" segment is added whether or not an account is logged in.
        libInfo += "/PFV4/";
        userAgent = libInfo + userAgent;
        webSettings.setUserAgentString(userAgent);


        webView.setWebChromeClient(new BrowserChromeClient());
        webView.setWebViewClient(new BrowserWebViewClient());
        // Page script reaches JsBridge as window.NativeAPI. The bridge receives the URL held at
        // this moment, not later rewrites of url.
        webView.addJavascriptInterface(new JsBridge(hostActivity, webView, url, this), "NativeAPI");
        Log.d("GooglePay", "mUrl:" + url);
        // The initial URL can also start billing before any page loads; this list adds
        // "clips-service-androidsubscribe" to the patterns checked in onPageStarted.
        if (url != null && (url.contains("androidsubscribe") || url.contains("clips-service-androidsubscribe")
                || url.contains("subscribe-plan-android") || url.contains("subscribe-plan-maxc-android"))) {
            initBillingClient();
        }

    }

    /**
     * Visibility changes only after both views are bound, so early callbacks before initView
     * finishes do nothing.
     */
    private void setWebViewVisible(boolean visible) {
        if (webView != null && progressBar != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Calls the page's stored callback with msg inserted verbatim as the argument, for example
     * "2".
     */
    private void callJsCallback(String msg) {
        String callback = "javascript:" + callbackName + "(" + msg + ")";
        webView.loadUrl(callback);
    }


    /**
     * For business type 5, each resume reloads the cloud or discovery page when online, so those
     * pages show fresh data after returning. A pending token refresh instead rewrites the tokenid
     * and reloads.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (businessType == 5) {
            if (!needsTokenRefresh && (url.equals(UrlConfig.cloudUrl())) && CommonUtils.isNetworkAvailable(getContext())) {
                loadUrlClearingHistory(url);
            }
            // The pattern replaces "tokenid=" followed by two or more word characters. For example
            // "...?tokenid=ab12&x=1" becomes "...?tokenid=<current token>&x=1".
            if (needsTokenRefresh && url.contains("tokenid")) {
                url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
                loadUrlClearingHistory(url);
                needsTokenRefresh = false;

            }
            // This check runs after the refresh block may have cleared needsTokenRefresh, so a
            // rewritten URL still reloads here if it equals the discovery URL.
            if ((!needsTokenRefresh) && (url.equals(UrlConfig.discoveryUrl())) && CommonUtils.isNetworkAvailable(getContext())) {
                Logger.debug("mBusinessType:  mUrl: " + url);
                loadUrlClearingHistory(url);
            }
        }
    }

    /**
     * 清理history,并重新加载webview
     *
     * @param url
     */
    private void loadUrlClearingHistory(String url) {
        // The history stack restarts, so titles from the previous session are not restored on
        // back.
        history.clear();
        // Blanks the current content so the old page is not visible while the new one loads.
        webView.clearView();
        webView.loadUrl(url);
    }

    @Override
    protected void onEvent(EventMessage msg) {
        super.onEvent(msg);
        // Event 419 only raises the flag; the URL rewrite waits for the next resume or visibility
        // change.
        if (msg.what == 419) {
            needsTokenRefresh = true;
        }
    }

    @Override
    protected boolean showToolbar() {
        return true;
    }

    /**
     * Tells callers this page keeps normal window chrome.
     */
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Returns true when back was consumed here. Some URL-specific branches pop the page without
     * returning, so execution falls through to the later checks and the generic WebView back step.
     * Any exception in the generic part counts as consumed.
     */
    @Override
    public boolean onBackPressed() {
        Logger.log(tag, "--onBackPressed--" + webView.getUrl());
        // With no page loaded, business type 3 returns to the main screen, and back is never
        // consumed.
        if (webView.getUrl() == null) {
            if (businessType == 3) {
                backToMain();
            }
            return false;
        }
        // On the support success page, the page's own historyBack handles navigation and back is
        // consumed.
        if (webView.getUrl().contains("application/user/support/success.html")) {
            webView.evaluateJavascript("javascript:historyBack()", result -> {

            });
            return true;
        }
        // A payment-failure page pops the fragment but keeps evaluating the checks below.
        if (webView.getUrl().contains("pay-failure.html")) {
            popPage();
        }
        if (webView.getUrl().contains("/application/cloud/clips-service-androidsubscribe.html")) {

            // The page's historyBack decides whether to leave. evaluateJavascript delivers a
            // JSON-encoded result, so a boolean true arrives as the string "true" and closes the
            // fragment.
            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String str = (String) o;
                    onHistoryBackResult(str);
                }

                public void onHistoryBackResult(String arg) {
                    Log.e("aaa", "===============  historyBackb  " + arg);
                    // Any other result, including a string or null value from the page, keeps the
                    // fragment open.
                    if (arg.contentEquals("true")) {
                        Log.e("aaa", "回去");
                        finishPage();

                    } else {
                        Log.e("aaa", "停止");
                    }
                }
            });
        }
        // URLs carrying both "is_trial" and "switchable" ask the page the same way and close only
        // when it answers "true".
        if (webView.getUrl().contains("is_trial") && webView.getUrl().contains("switchable")) {
            Log.e("aaa", "=============== aaa");

            webView.evaluateJavascript("javascript:historyBack()", new ValueCallback() {
                @Override
                public void onReceiveValue(Object o) {
                    String str = (String) o;
                    onHistoryBackResult(str);
                }

                public void onHistoryBackResult(String arg) {
                    Log.e("---", "===============  historyBackc  " + arg);
                    if (arg.contentEquals("true")) {
                        Log.e("aaa", "回去a");
                        finishPage();

                    } else {
                        Log.e("aaa", "停止a");
                    }
                }
            });
        }
        // The order-detail, device-selection and detail pages pop the fragment and then continue
        // to the generic back step.
        if (webView.getUrl().contains("application/cloud/clips-service-order-detail.html")) {
            Log.e("aaa", "--------------------- 000");
            popPage();
        }
        if (webView.getUrl().contains("application/cloud/select-devices-android.html")) {
            Log.e("aaa", "--------------------- 001");
            popPage();
        }
        if (webView.getUrl().contains("application/cloud/androiddetail.html")) {
            Log.e("aaa", "--------------------- 002");
            popPage();
        }
        // The support index pops the fragment but returns false, so the host also handles the back
        // press.
        if (webView.getUrl().contains("application/user/support/index.html")) {
            popPage();
            return false;
        }
        // Payment-management pages pop the fragment and consume back.
        if (webView.getUrl().contains("paymentmanagement")) {
            popPage();
            return true;
        }
        // Generic case: after goBack, the current page's entry is popped so the previous page is
        // on top, and its title is shown. For example, with [A, B], going back from B leaves A on
        // top and shows A's title.
        try {
            if (webView != null) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // Checks for emptiness before pop and peek, since pages that failed or
                    // repeated a URL were never pushed.
                    if (!history.isEmpty()) {
                        history.pop();
                    }
                    if (!history.isEmpty() && !TextUtils.isEmpty(history.peek().title)) {
                        setTitleText(history.peek().title);
                    }
                    return true;
                } else if (businessType == 3) {
                    backToMain();
                }
            }
            return false;
        } catch (Exception e) {
            // Any exception during the generic back handling is treated as consumed.
            return true;
        }
    }

    /**
     * Starts the loading bar at 0 and eases toward 800, 80 percent of the 1000 maximum, over 10
     * seconds. The decelerate curve slows it near the end, so it never reaches full before
     * onPageFinished takes over with animateLoadingProgress. It never hides the bar.
     */
    private void animateProgress(final ProgressBar progressBar) {
        progressAnimator = ValueAnimator.ofInt(0, 800);
        // The 10-second duration only shapes how fast the bar appears to move; a page that
        // finishes sooner replaces it with the finishing animation.
        progressAnimator.setDuration(10000L);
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
                // The outer field is used because this listener's animation may outlive the
                // parameter's role; both point to the same bar.
                BrowserFragment2.this.progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        progressAnimator.start();
    }


    /**
     * One visited page for the history stack; the title is already shortened by onPageFinished.
     */
    class HistoryEntry {
        public String url;
        public String title;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        /**
         * Two entries are equal when their URLs are equal, whatever their titles. An entry also
         * equals a String that matches its URL.
         */
        @Override
        public boolean equals(Object entry) {
            if (entry == this) {
                return true;
            }

            if (entry instanceof HistoryEntry) {
                // Throws a NullPointerException if this entry's url is null; onPageFinished only
                // pushes entries whose url is non-null.
                return url.equals(((HistoryEntry) entry).url);
            }

            if (entry instanceof String) {
                return entry.equals(url);
            }

            return false;
        }
    }

    @Override
    public void onPause() {
        // Nothing beyond the base pause; the WebView is paused through onHiddenChanged and
        // setUserVisibleHint instead.
        super.onPause();


    }

    /**
     * Overrides the shared bridge's payment entry points and adds close and callPhone, all
     * reachable from page script as NativeAPI methods.
     */
    public class JsBridge extends WebViewBridge {

        public JsBridge(Context context, WebView webView, String url, Object obj) {
            super(context, webView, url, obj);

        }

        @Override
        public void do_payment(String source, String order_id, String prd_id, String account_id, String profile_id, int is_up, String offerId, String sku_id, String callback) {
            Logger.log("GooglePay", "*****subscribe begin*****");
            Logger.log("GooglePay", "order id:" + order_id + " prd_id:" + prd_id + " account_id:" + account_id + " profile_id:" + profile_id + "is_up:" + is_up + "  callback:" + callback);
            // These shared fields must be set before queryThenPay, because every later callback
            // and server call reads them.
            callbackName = callback;
            orderId = order_id;
            token = offerId;
            if (billingReady) {
                queryThenPay(prd_id, account_id, profile_id, is_up, offerId, sku_id);
            } else {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Closes the fragment itself, not the hosting activity.
         */
        @JavascriptInterface
        @Override
        public void close() {
            BrowserFragment2.this.finishFragment();

        }

        /**
         * Bridge methods run off the UI thread, so the call goes through callPhone2, which posts
         * to the UI thread.
         */
        @JavascriptInterface
        public void callPhone(String phone) {
            callPhone2(phone);

        }

        @Override
        public void do_payment(String params) {
            Log.e("aaa", "*****subscribe do_payment*****2");
            if (!billingReady) {
                Toast.makeText(hostActivity, "bBillingClient not Ready", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                String prd_id = "";
                JSONObject jsonObject = new JSONObject(params);
                // Only keys that are present overwrite the shared fields, so a request without
                // order_id reuses the order id from the previous payment.
                if (jsonObject.has("order_id")) {
                    String orderId = jsonObject.getString("order_id");
                    BrowserFragment2.this.orderId = orderId;
                }
                if (jsonObject.has("prd_id")) {
                    prd_id = jsonObject.getString("prd_id");
                }
                String accountId = "";
                if (jsonObject.has("account_id")) {
                    accountId = jsonObject.getString("account_id");
                    BrowserFragment2.this.accountId = accountId;
                }
                String profileId = "";
                if (jsonObject.has("profile_id")) {
                    profileId = jsonObject.getString("profile_id");
                    BrowserFragment2.this.profileId = profileId;
                }
                int isUp = 0;
                if (jsonObject.has("is_up")) {
                    isUp = jsonObject.getInt("is_up");
                }
                // The "token" value goes only to the server-side polling calls, never to
                // launchBillingFlow.
                String offerId = "";
                if (jsonObject.has("token")) {
                    offerId = jsonObject.getString("token");
                    BrowserFragment2.this.token = offerId;
                }
                String sku_id = "";
                if (jsonObject.has("sku_id")) {
                    sku_id = jsonObject.getString("sku_id");
                }
                String callback = "";
                if (jsonObject.has("callback")) {
                    callback = jsonObject.getString("callback");
                    callbackName = callback;
                }
                // An empty or missing "offer" selects the untagged base offer in
                // launchBillingFlow. For example {"prd_id":"p","sku_id":"p"} buys p's untagged
                // offer with is_up 0.
                String offer = jsonObject.optString("offer", "");
                jsonObject.optString("product_type", "");
                // Called on the bridge thread; queryThenPay's billing calls are asynchronous, so
                // it does not block the page.
                queryThenPay(prd_id, accountId, profileId, isUp, offer, sku_id);
            } catch (Exception e) {

            }
        }

    }

    /**
     * Pauses the WebView while hidden and resumes it when shown, in step with fragment visibility.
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

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);;
        // Uses the same tokenid rewrite as onResume, and clears the flag so onResume does not
        // repeat it.
        if (needsTokenRefresh && url.contains("tokenid")) {
            url = url.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
            needsTokenRefresh = false;
        }
        if (webView != null) {
            if (!isVisibleToUser) {
                webView.onPause();
            } else {
                webView.onResume();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri result = null;
        switch (requestCode) {
            case 1:
                if (null == uploadMessage) {
                    return;
                }
                // A cancelled pick, or one returning no data, answers with null.
                result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
                break;
            case 2:
                if (null == filePathCallback) {
                    return;
                }
                // parseResult turns the picker's result into the array the file chooser expects,
                // or null when the pick was cancelled.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // A client that is not ready is left as is, and subscriptionChecked is reset only inside
        // this branch.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            Logger.log("GooglePay", "-----endConnection-----");
            MainActivity.subscriptionChecked = false;
            billingClient = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {

            menu.add(0, 10, 0, "BACK").
                    setIcon(R.drawable.web_browser_close_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, 11, 0, "FORWARD").
                    setIcon(R.drawable.menu_icon_forward)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 3, 0, getString(R.string.delete))
                    .setIcon(R.drawable.menu_icon_device_setting_general)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 9, 0, getString(R.string.txt_title_discovery_private))
                    .setIcon(R.drawable.menu_icon_discovery)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } catch (Exception e) {
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            ActionListSheet.createBuilder(getContext(), getParentFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(R.string.browser_refresh),
                            getResources().getString(R.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel")
                    .setListener(actionSheetListener)
                    .show();
            return true;
        } else if (item.getItemId() == 10) {
            Logger.debug("--MENU_ITEM_BACK--url:" + webView.getUrl());
            // When the WebView has no back history, the back item does nothing but still consumes
            // the click.
            if (webView != null && webView.canGoBack()) {
                if (webView.getUrl().contains("paymentmanagement")) {
                    popPage();
                } else {
                    popPage();
                }
            }
            return true;
        } else if (item.getItemId() == 11) {
            Logger.debug("--MENU_ITEM_FORWARD--url:" + webView.getUrl());
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (item.getItemId() == 9) {
            DialogUtils.showAlertDialogRes(hostActivity, R.string.txt_title_discovery_live_demo, R.string.dlg_txt_discovery_security_tip, 0, R.string.ok, true, null);
            return true;
        } else {
            Logger.debug("--else--url:" + webView.getUrl());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem setting = menu.findItem(3);
        MenuItem back = menu.findItem(10);
        MenuItem forward = menu.findItem(11);
        MenuItem demo = menu.findItem(9);

        // Null checks guard against items missing from the menu, since findItem returns null for
        // an unknown id.
        if (back != null) {
            back.setVisible(false);
        }
        if (forward != null) {
            forward.setVisible(false);
        }
        if (demo != null) {
            demo.setVisible(false);
        }

        Logger.debug("--mBusinessType--" + businessType);
        // Types 1, 3, 4 and 5 always get the back navigation icon and show the back item only when
        // the WebView can go back. Forward and settings appear only for type 1, with forward
        // depending on canGoForward.
        if (businessType == 1 || businessType == 3 || businessType == 4 || businessType == 5) {
            if (webView.canGoBack()) {
                if (back != null) {
                    back.setVisible(true);
                }

                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            } else {
                if (back != null) {
                    back.setVisible(false);
                }

                getToolbar().setNavigationIcon(R.drawable.menu_icon_back);
            }
            if (businessType == 1) {
                if (webView.canGoForward()) {
                    if (forward != null) {
                        forward.setVisible(true);
                    }
                } else {
                    if (forward != null) {
                        forward.setVisible(false);
                    }
                }
                if (setting != null) {
                    setting.setVisible(true);
                }
            } else {
                if (setting != null) {
                    setting.setVisible(false);
                }
            }
        } else if (businessType == 2) {
            // Type 2 shows only the demo item; every other type hides all four items.
            if (demo != null) {
                demo.setVisible(true);
            }
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }
            if (forward != null) {
                forward.setVisible(false);
            }
        } else {
            if (setting != null) {
                setting.setVisible(false);
            }
            if (back != null) {
                back.setVisible(false);
            }
            if (forward != null) {
                forward.setVisible(false);
            }
        }

    }

}
