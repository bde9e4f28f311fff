/*
 * Hosts a WebView that loads the web-disk home page with the login token and lets that page call
 * native features through a JavaScript bridge named "NativeAPI": subscription purchases, single
 * and batch downloads, album uploads, sharing, backup settings, upload progress and token refresh.
 * The two web clients drive a shared progress bar, an error view and a history stack keyed by URL.
 * A payment runs from webAction through startSubscription, launchBillingFlow and the billing
 * listener's onPurchasesUpdated, then through order-status polling every 10 seconds. Each result
 * goes back to the page by loading a script built from the stored callback name. initViews sets up
 * the WebView and then creates the billing client that every payment call uses.
 */
package app.browser2;

import android.animation.Animator;
import android.animation.ValueAnimator;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.disk.task.ProgressActivity;
import com.cydedex.disk.ui.album.AlbumActivity;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.hybrid.WebViewBridge;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.ui.MainActivity;

import account.LoginManager;

import app.api.OrderApi;
import app.download3.CloudDiskApi;
import app.http.ErrorCodes;
import app.http.UrlConfig;
import app.media.MediaUtils;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.netdisk.NightLightTimerFragment;
import app.prefs.DecodePrefs;
import app.upload.ShareQueue;
import app.upload.UploadManager2;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;

import file2.ArrayListCallback;

import cydedex.storage.StorageConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permission results from EasyPermissions come back through the two callbacks below, but they only
 * log; the bridge actions that asked for a permission returned early and run only when the page
 * calls them again.
 */
public class BrowserFragment2 extends BaseFragment implements EasyPermissions.PermissionCallbacks {
    /**
     * Set from getActivity() at each initBilling call and used as the context for building the
     * BillingClient.
     */
    Activity activity;

    /**
     * Folder chosen by the page's last "upload" action; notifyAlbumResult passes it back to the
     * page's album callback.
     */
    String folderId;
    WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorView;
    private TextView dragHintView;
    /**
     * Default for JSON fields the payment request leaves out and for the identity fields below.
     */
    private final String blankText = "";
    /**
     * Pending WebView file-chooser callback; at most one is held, and it is answered either in
     * onActivityResult with request code 2 or with null when a new chooser replaces it.
     */
    private ValueCallback fileChooserCallback;

    /**
     * Shared by both animators so the finishing animation continues from wherever the loading one
     * stopped; for example, if a page finishes at 600, showLoadingProgress animates from 600 to
     * 1000.
     */
    private int progress = 0;

    /**
     * Holds the most recently started progress animator; each page start and page finish replaces
     * it with a new one.
     */
    private ValueAnimator progressAnimator;

    /**
     * Visited pages, pushed in onPageFinished and emptied by resetAndLoad; HistoryEntry equality
     * compares URLs, so each URL is stored once.
     */
    private final Stack<HistoryEntry> history = new Stack<>();
    private TextView urlTextView = null;
    /**
     * Built in onCreate from the web-disk host and the current login token; used for lazy loading,
     * error-view retry, event 428, the home-page HTTP error check and the bridge constructor.
     */
    private String homeUrl = null;

    /**
     * When set, setUserVisibleHint swaps the tokenid value inside homeUrl for the current token
     * and clears the flag.
     */
    private boolean needsTokenRefresh = false;
    /**
     * Reset to true on each page start and cleared by the error callbacks; onPageFinished reads it
     * to choose between showing the page and showing the error view.
     */
    private boolean loadSuccess = true;
    /**
     * accountId and profileId keep the last identifiers sent by the page's payment request; logTag
     * is the tag for most log lines here.
     */
    String accountId = blankText;
    String profileId = blankText;
    String logTag = blankText;
    /**
     * Counts pending ("status < 0") answers during one polling run; the first pending answer
     * starts the timer, and the seventh stops polling and reports failure.
     */
    private int searchCount = 0;
    /**
     * Written by the bridge's payment action and read from timer and network callbacks, so
     * volatile makes the latest value visible across threads.
     */
    private volatile String orderId;
    private volatile String payToken;


    /**
     * Repeating poll timer; startSubscription cancels it before a new purchase, and it is
     * cancelled again on a final status or after too many pending answers.
     */
    private Timer pollTimer;

    /**
     * True only after the billing connection reports OK; a disconnect or failed setup sets it back
     * to false, and initBilling skips building a new client while it is true.
     */
    public boolean billingReady = false;

    private BillingClient billingClient;

    /**
     * Owned, purchased subscriptions matching the last query in startSubscription;
     * launchBillingFlow needs exactly one entry here to build a subscription replacement.
     */
    private List purchases = new LinkedList();

    /**
     * Name of the page's JavaScript result function from the last payment request; results are
     * sent as callbackName(true), (false), (1) or (2).
     */
    private String callbackName;

    /**
     * A URL containing any entry of this array is handed to an external app by
     * shouldOverrideUrlLoading instead of loading in the WebView.
     */
    private static final String[] externalUrlPrefixes = new String[]{"user.vendor.example/user/login",
            "",
    };


    /**
     * Time in milliseconds of the last automatic login started by the "getToken" action; it limits
     * those logins to one per ten minutes, and the initial 0 lets the first request always log in.
     */
    long lastTokenTime = 0;

    /**
     * Cancels any running poll, checks subscription support, then queries owned subscriptions
     * asynchronously and keeps only purchased ones whose product list contains the value passed as
     * productType, before launching the purchase. If the support check fails, only a toast is
     * shown; if the query fails, nothing is launched; in both cases the page gets no callback.
     */
    private void startSubscription(final String productId, final String accountId, final String profileId, final int sharedType, final String offer, final String productType) {

        if (null != pollTimer) {
            pollTimer.cancel();
        }

        // The subscriptions feature check has to pass before any subscription query or purchase
        // flow is started.
        int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(context, "not support billingClient feature", Toast.LENGTH_SHORT).show();

        } else {
            final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType("subs").build();
            billingClient.queryPurchasesAsync(params, (billingResult, purchaseList) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Cleared before refilling so a purchase from an earlier query cannot be used
                    // as the old purchase in a replacement.
                    purchases.clear();
                    for (Purchase purchase : purchaseList) {
                        // A purchase can cover several products, so each of its product ids is
                        // compared on its own.
                        ArrayList<String> skus = new ArrayList<>(purchase.getProducts());
                        for (String sku : skus) {
                            if (sku.equals(productType) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                purchases.add(purchase);
                            }
                        }
                    }
                    Logger.logDebugTagged(logTag, "query purchase start");
                    // The flow starts from inside the query callback so that purchases is filled
                    // before launchBillingFlow reads it.
                    launchBillingFlow(productId, accountId, profileId, sharedType, offer);
                }
            });
        }
    }


    /**
     * The task runs on the Timer's own background thread; isGooglePay selects the link-order call
     * (pollPaymentResult) or the plain order lookup (checkOrderStatus). With the schedule below,
     * calls happen at 10 s, 20 s, 30 s and so on after start.
     */
    private void startPolling(boolean isGooglePay) {
        final boolean flag = isGooglePay;
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (flag == true) {
                    pollPaymentResult();
                } else {
                    checkOrderStatus();
                }
            }
        };

        // A new Timer is created for each run; the callers start it only when searchCount is 0, on
        // the first pending answer.
        pollTimer = new Timer();
        // first run after 10s, then every 10s
        pollTimer.schedule(mTimerTask, 10000, 10000);
    }

    /**
     * Finishes the bar after a page loads: it animates from the current progress up to the 1000
     * maximum over 500 ms and hides the bar when the animation ends. For example, starting at 800
     * the bar moves 400 units in half a second.
     */
    private void showLoadingProgress() {
        progressAnimator = ValueAnimator.ofInt(progress, 1000);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(500);

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Progress is written back to the field so a later animator can start from this
                // value.
                progress = (Integer) animation.getAnimatedValue();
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
     * Looks up a media file's content URI by its file name, the part after the last '/', for
     * example "/sdcard/x/b.jpg" becomes "b.jpg". The first matching row's id is appended to the
     * images or videos collection URI; with no match the result is null. Files with the same name
     * in other folders can match as well, since only the name is compared.
     */
    public static Uri findMediaUri(Context context, boolean isImage, String path) {
        Uri result = null;

        if (isImage) {

            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media.DISPLAY_NAME + "= ?",
                    new String[]{path.substring(path.lastIndexOf("/") + 1)}, null);
            if (cursor.moveToFirst()) {

                long imageId = cursor.getLong(cursor.getColumnIndex(""));
                result = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
            }
            cursor.close();

        } else {

            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.Images.Media.DISPLAY_NAME + "= ?",
                    new String[]{path.substring(path.lastIndexOf("/") + 1)}, null);

            if (cursor.moveToFirst()) {

                long imageId = cursor.getLong(cursor.getColumnIndex(""));
                result = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, imageId);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when no app can handle it.
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        startActivity(intent);
    }

    /**
     * Only purchases in the PURCHASED state are handled; pending or unknown ones are only logged.
     * An unacknowledged purchase is acknowledged first, because Play Billing refunds purchases
     * that are not acknowledged in time. The order status check starts right away and does not
     * wait for the acknowledgement result.
     */
    private void handlePurchase(Purchase purchase) {
        Log.e(logTag, "getPurchaseState:" + purchase.getPurchaseState());
        //Purchase.PurchaseState.PURCHASED（订单商品以成功购买）
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        Log.e(logTag, "acknowledgePurchase responcode:" + result.getResponseCode());

                    }
                });
            }
            checkOrderStatus();
        }
    }

    /**
     * Builds the BillingClient once and connects it; the listener sends every purchase update to
     * onPurchasesUpdated and then clears MainActivity.subscriptionChecked, which launchBillingFlow
     * set. billingReady becomes true only later, in the asynchronous setup callback, so a second
     * call before that point builds a new client.
     */
    private void initBilling() {
        activity = getActivity();
        if (billingReady == true) {
            Log.e(logTag, "---init--bBillingClientReady------" + billingReady);
            return;
        }

        Log.e("aaa", "");
        PurchasesUpdatedListener listener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List purchases) {
                Log.e(logTag, "onPurchasesUpdated getDebugMessage:" + result.getDebugMessage());
                Log.e(logTag, "onPurchasesUpdated code:" + result.getResponseCode() + " mOrderId:" + orderId);
                BrowserFragment2.this.onPurchasesUpdated(result, purchases);
                MainActivity.subscriptionChecked = false;
                Log.e(logTag, "*****subscribe end*****");

            }
        };
        // Pending purchases must be enabled for one-time products, or the client builder rejects
        // the configuration.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(listener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();


        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready. You can query purchases here.
                    Log.e(logTag, "BillingClient startConnection successful!");
                    billingReady = true;
                } else {
                    Log.e(logTag, "BillingClient startConnection not ok!");
                    billingReady = false;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(logTag, "---onBillingServiceDisconnected--");
                billingReady = false;
            }

        });

    }

    /**
     * Queries details for the single subscription product and needs exactly one result. The offer
     * is chosen as follows: with an empty offer, the first offer without tags; otherwise the first
     * offer whose tags contain it. For example, offer "trial" with offers tagged [] and ["trial"]
     * picks the second. With no matching offer, a failed query or a wrong result count, the page
     * gets callback 2 and no flow starts.
     */
    private void launchBillingFlow(final String productId, final String accountId, final String profileId, final int sharedType, final String offer) {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType("subs")
                                                .build()))
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Zero or several results both count as failure, because exactly one
                        // product id was requested.
                        if (productDetailsList.size() == 1) {
                            Logger.logDebugTagged(logTag, "start purchase: " + productId);
                            ProductDetails productDetails = (ProductDetails) productDetailsList.get(0);
                            //在此获取selectedOfferToken
                            String selectedOfferToken = "";
                            if (productDetails.getSubscriptionOfferDetails() != null) {
                                for (ProductDetails.SubscriptionOfferDetails offerDetails : productDetails.getSubscriptionOfferDetails()) {
                                    Logger.logDebugTagged(logTag, "offerDetails: " + new com.google.gson.Gson().toJson(offerDetails));
                                    if (offer.isEmpty() && offerDetails.getOfferTags().isEmpty()
                                            || offer.isEmpty() == false && offerDetails.getOfferTags().contains(offer)) {
                                        selectedOfferToken = offerDetails.getOfferToken();
                                        break;
                                    }
                                }
                            }
                            if (selectedOfferToken.isEmpty()) {
                                AppUtils.showShortToast("purchase failed!");
                                callJsCallback("2");
                                return;
                            }
                            BillingFlowParams.Builder builderProductDetailsParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(
                                            ImmutableList.of(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                                            .setProductDetails(productDetails)
                                                            // offer token chosen above from the product's subscription offers
                                                            .setOfferToken(selectedOfferToken)
                                                            .build()
                                            ))
                                    .setObfuscatedAccountId(accountId)
                                    .setObfuscatedProfileId(profileId);
                            // A non-zero sharedType turns the purchase into a replacement of an
                            // existing subscription. It needs exactly one owned, auto-renewing
                            // subscription from the last query; otherwise the page gets callback
                            // 2. The type is mapped to a replacement mode: 1 becomes 2, 2 becomes
                            // 1, 3 becomes 5, and any other value becomes 6.
                            if (sharedType != 0) {
                                boolean canReplace = purchases.size() == 1 && ((Purchase) purchases.get(0)).getPurchaseState() == Purchase.PurchaseState.PURCHASED && ((Purchase) purchases.get(0)).isAutoRenewing();
                                if (!canReplace) {
                                    AppUtils.showShortToast("purchase failed!");
                                    callJsCallback("2");
                                    return;
                                }
                                builderProductDetailsParams.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                        .setOldPurchaseToken(((Purchase) purchases.get(0)).getPurchaseToken())
                                        .setSubscriptionReplacementMode(sharedType == 1 ? 2 :
                                                sharedType == 2 ? 1 :
                                                        sharedType == 3 ? 5 :
                                                                6)
                                        .build());
                            }
                            // Opens the Play purchase screen; the outcome arrives later through
                            // the client listener, not through this return value, which is only
                            // logged.
                            BillingResult billingResult1 = billingClient.launchBillingFlow(
                                    getActivity(),
                                    builderProductDetailsParams.build());
                            // Set while the purchase screen is open; the billing listener in
                            // initBilling clears it when the update arrives.
                            MainActivity.subscriptionChecked = true;
                            Logger.logDebugTagged(logTag, "result: " + billingResult1.getResponseCode() + "," + billingResult1.getDebugMessage());
                        } else {
                            AppUtils.showShortToast("purchase failed!");
                            callJsCallback("2");
                        }
                    } else {
                        AppUtils.showShortToast("purchase failed!");
                        callJsCallback("2");
                    }
                }
        );
    }

    /**
     * Asks the server to link the order to this device, with the stored payment token and the
     * fixed argument 4, and reads the returned status. Pending (negative) answers start the poll
     * timer on the first one and give up on the seventh, resetting the counter and reporting error
     * 100. Status 1 stops polling and sends true to the page. Other statuses and failed calls
     * change nothing, so a running timer keeps polling.
     */
    private void pollPaymentResult() {
        OrderApi.linkOrderDevice(orderId, 4, payToken, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int code, int status, String payId) {
                if (ErrorCodes.isSuccess(code)) {
                    if (status < 0) {
                        if (searchCount == 0) {
                            startPolling(true);
                        }
                        searchCount++;
                        Log.e(logTag, "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                            }
                            Log.e(logTag, "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            reportPaymentFailure(100);
                        }
                    } else if (status == 1) {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }
                        // The page result is delivered by loading a script that calls the stored
                        // callback name with true.
                        String newStr = "" + callbackName + "(true)";
                        Log.e("aaa", "" + newStr);
                        try {
                            webView.loadUrl(newStr);
                        } catch (Exception e) {
                            Log.e("aaa", "" + e.toString());
                        }
                        Log.e(logTag, "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Reports the error code for the current order; only when the server accepts the report does
     * the page's callback get false. A failed report is only logged and the page gets nothing.
     */
    private void reportPaymentFailure(int errorCode) {

        OrderApi.reportOrderError(orderId, errorCode, new OrderApi.OrderCodeListener() {
            @Override
            public void onOrderCode(int code, String orderId) {
                if (ErrorCodes.isSuccess(code)) {
                    Log.e(logTag, "");
                    String newStr = "" + callbackName + "(false)";
                    Log.e("aaa", "" + newStr);
                    webView.loadUrl(newStr);
                }
                else {
                    Log.e(logTag, "sendPayFail2Server fail");
                }
            }
        });
    }

    /**
     * Order lookup used after a purchase is handled and by the poll timer. Same counting as
     * pollPaymentResult: the first pending answer starts the timer, and the seventh cancels it,
     * resets the counter and reports error 100. Unlike pollPaymentResult, any non-negative status
     * counts as success and sends true.
     */
    private void checkOrderStatus() {
        OrderApi.getOrderDetail(orderId, new OrderApi.OrderDetailListener() {
            @Override
            public void onOrderDetail(int result, int status, String orderId) {
                Log.e(logTag, "onResult  result:" + result + "  status:" + status + "  orderid:" + orderId);

                if (ErrorCodes.isSuccess(result)) {
                    if (status < 0) {
                        if (searchCount == 0) {
                            startPolling(false);
                        }
                        searchCount++;
                        Log.e(logTag, "---searchCount:" + searchCount);
                        if (searchCount > 6) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                            }
                            Log.e(logTag, "---google pay retry fail :" + searchCount);
                            searchCount = 0;
                            reportPaymentFailure(100);

                        }
                    } else {
                        if (pollTimer != null) {
                            pollTimer.cancel();
                        }
                        String newStr = "" + callbackName + "(true)";
                        Log.e("aaa", "" + newStr);
                        try {
                            webView.loadUrl(newStr);
                        } catch (Exception e) {
                            Log.e(logTag, "exception " + " " + e.toString());
                        }
                        Log.e(logTag, "---google pay success !");
                    }
                }
            }
        });
    }

    /**
     * Does nothing until initViews has set both views, so page callbacks that arrive earlier leave
     * visibility alone.
     */
    private void setWebViewVisible(boolean visible) {
        if (webView != null && progressBar != null) {
            webView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Synchronized so that two purchase updates arriving together run one after the other. OK with
     * a null list polls the link-order status; OK with purchases handles each one. Already-owned
     * reports the failure; a user cancel sends 2 to the page and then reports, so the page may
     * then also receive false; any other code shows the code, reports it and sends 1.
     */
    synchronized private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                pollPaymentResult();
                return;
            }

            Log.e(logTag, "onPurchasesUpdated ok purchases size:" + purchases.size());
            for (Purchase purchase : purchases) {
                Log.e(logTag, "onPurchasesUpdated getOriginalJson:" + purchase.getOriginalJson());
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.e(logTag, "onPurchasesUpdated ITEM_ALREADY_OWNED");
            reportPaymentFailure(billingResult.getResponseCode());
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.e(logTag, "onPurchasesUpdated USER_CANCELED:" );
            String newStr = "" + callbackName + "(2)";
            webView.loadUrl(newStr);
            reportPaymentFailure(billingResult.getResponseCode());
            return;
        } else {
            AppUtils.showCenteredToast("errors in purchase:" + billingResult.getResponseCode());
            reportPaymentFailure(billingResult.getResponseCode());
            String newStr = "" + callbackName + "(1)";
            webView.loadUrl(newStr);

        }
    }

    /**
     * Sends a result to the page's JavaScript callback; the purchase-launch failures use "2".
     */
    private void callJsCallback(String ret) {
        String newStr = "" + callbackName + "(" + ret + ")";
        Log.e("aaa", "" + newStr);
        webView.loadUrl(newStr);
    }

    /**
     * Clears the history first so pages from before the reset are not treated as already visited.
     */
    private void resetAndLoad(String url) {
        history.clear();
        webView.clearView();
        webView.loadUrl(url);
    }

    /**
     * Loading animation started at each page start: it eases from 0 to 800 of the 1000 maximum
     * over 10 seconds and slows down near the end, so the bar waits at about 80% until
     * onPageFinished runs showLoadingProgress. It shows the bar at start and does not hide it;
     * only the finishing animation hides it.
     */
    private void animateProgress(ProgressBar progressBar) {
        progressAnimator = ValueAnimator.ofInt(0, 800);
        progressAnimator.setDuration(10000);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Integer) animation.getAnimatedValue();
                progressBar.setProgress(progress);
                progressBar.postInvalidate();
            }
        });
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {//动画开始时调
                BrowserFragment2.this.progressBar.setVisibility(View.VISIBLE);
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
     * Tracks the page load lifecycle: a page start resets the error state and starts the loading
     * animation, error callbacks clear loadSuccess and show the error view, and onPageFinished
     * either reveals the page and records it in history or keeps the error view.
     */
    class BrowserWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Rebuilds the options menu so the back and forward items can follow the new history
            // state.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.e("", "onPageFinished =isLoadSuccess:" + loadSuccess);
            if (loadSuccess) {
                getActivity().invalidateOptionsMenu();

                // Image loading is switched on after the first finished page if the settings had
                // it off.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                showLoadingProgress();
                setWebViewVisible(true);
                if (urlTextView != null) {
                    urlTextView.setVisibility(View.GONE);
                }

                String shortTitle = view.getTitle();
                // Titles longer than 20 characters are cut to 18 characters plus "...", for
                // example a 25-character title becomes 21 characters; titles of 20 or fewer are
                // kept as they are.
                if (shortTitle != null && shortTitle.length() > 20) {
                    shortTitle = shortTitle.substring(0, 18) + "...";
                }
                HistoryEntry entry = new HistoryEntry(url, shortTitle);
                // Only non-null URLs are added, and only when no stored entry has the same URL, so
                // a reload or a revisit does not push a duplicate.
                if (url != null && !history.contains(entry)) {
                    history.push(entry);
                }
            } else {
                // A failed load keeps the error view in place of the page when loading ends.
                webView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.e("", "onPageStarted url=" + url);
            loadSuccess = true;
            // The page stays hidden until progress reaches 75 or the load finishes, so a partly
            // drawn page is not shown.
            setWebViewVisible(false);
            errorView.setVisibility(View.GONE);

            // The maximum of 1000 matches the end values of both animators: 800 while loading,
            // 1000 when finished.
            progressBar.setMax(1000);
            animateProgress(progressBar);

            if (urlTextView != null) {
                urlTextView.setText(url);
                urlTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String desc, String failUrl) {
            super.onReceivedError(view, errorCode, desc, failUrl);
            Log.e("", "onReceivedError =errorCode:" + errorCode);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, which then surfaces through the normal error
            // callbacks.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("", "shouldOverrideUrlLoading url:" + url);
            if (url != null && url.startsWith("")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                context.startActivity(intent);
                return true;
            } else {
                for (String urlPrefix : externalUrlPrefixes) {
                    if (url != null && url.contains(urlPrefix)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
            }
            // Returning false lets the WebView load the URL in place; the branches above return
            // true after handing the URL to another app.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                Log.e("", "onReceivedError =M:");
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                loadSuccess = false;
            }
        }

        @Override
        public void onReceivedHttpError(WebView webView1, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView1, request, errorResponse);
            Log.e("", "onReceivedHttpError url = " + request.getUrl());
            if (request.getUrl().toString().equals(homeUrl)) {
                int statusCode = errorResponse.getStatusCode();
                Log.e("", "onReceivedHttpError code = " + statusCode);
                if (404 == statusCode || 500 == statusCode) {
                    errorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                    loadSuccess = false;
                }
            }
        }
    }

    /**
     * Answers the page's title, JavaScript dialogs, progress and file-chooser requests with native
     * dialogs and pickers.
     */
    class BrowserChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.e("", "onReceivedTitle:" + title);
            if (!TextUtils.isEmpty(title)) {
                // Below Android M, onReceivedHttpError is not called, so error-looking titles
                // ("404", "500", "Error") are used to detect a failed page instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title.contains("404") || title.contains("500") || title.contains("Error")) {
                        errorView.setVisibility(View.VISIBLE);
                        webView.setVisibility(View.GONE);
                        loadSuccess = false;
                    }
                }
                // Exceptions while setting the title are ignored so a failed title update does not
                // break page handling.
                try {
                    if (!BrandConfig.isImportBrand()) {
                        setTitle(title);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            // Returning true means the app shows the dialog itself, so result.confirm() must be
            // called or the page's script stays blocked.
            DialogUtils.showDialogWithMessage(getActivity(), message.replace("", "\n"), AppResources.string.ok,
                    false, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            // The negative button cancels the confirm and any other button confirms it, so the
            // page receives false or true.
            DialogUtils.showCustomDialog(context, message.replace("", "\n"), AppResources.string.no,
                    AppResources.string.yes, false, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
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

            // The positive button returns the typed text; the negative button or dismissing the
            // dialog cancels the prompt, so the page always receives an answer.
            final EditText input = new EditText(context);
            DialogUtils.showInputDialog(context, input, message, defaultValue, AppResources.string.ok, AppResources.string.cancel,
                    true, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                result.confirm(input.getText().toString());
                            } else {
                                result.cancel();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            result.cancel();
                        }
                    });
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            setWebViewVisible(true);
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int progres) {
            // At 75% the page is shown even before onPageFinished, so slow loads become visible
            // early.
            if (75 <= progres) {
                setWebViewVisible(true);
            }
            super.onProgressChanged(view, progres);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback callback,
                                         FileChooserParams fileChooserParams) {
            // An older pending callback is answered with null first, because the WebView does not
            // open a new chooser while an earlier callback is unanswered.
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }

            fileChooserCallback = callback;

            // Only images are offered, through any app that returns openable content; request code
            // 2 is what onActivityResult matches.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            try {
                startActivityForResult(i, 2);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // With no picker app the callback is dropped and false is returned, so the WebView
                // treats the request as unhandled.
                fileChooserCallback = null;
                AppUtils.showShortToast("Cannot Open File Chooser");
                return false;
            }

            return true;
        }
    }

    public BrowserFragment2() {
        // The final option fields declared further down are assigned here, as final fields must be
        // set in a constructor.
        optionOne = 1;
        optionTwo = 2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The token is read once here; a later token change reaches homeUrl only through
        // setUserVisibleHint.
        homeUrl = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_WEB_DISK) + "/zmd/?token=" + LoginManager.getToken();
        StorageConfig.updateDeadline(-1);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Child views are removed before destroy, and the field is set to null so the null
            // checks in setWebViewVisible and setUserVisibleHint skip the destroyed view.
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Pausing the WebView while the fragment is hidden stops its page processing until it is
        // shown again.
        if (hidden) {
            webView.onPause();
        } else {
            webView.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && fileChooserCallback != null) {
            // parseResult returns null when the picker was cancelled or returned no data, which
            // tells the page that no file was chosen.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    private final int optionOne;
    private final int optionTwo;

    /**
     * The index follows the order of the titles given to setOtherButtonTitles: 0 is refresh and 1
     * is open in an external browser.
     */
    private ActionListSheet.ActionSheetListener actionSheetListener = new ActionListSheet.ActionSheetListener() {

        @Override
        public void onOtherButtonClick(int index) {
            switch (index) {
                case 1:
                    openInBrowser(webView.getUrl());
                    break;
                case 0:
                    webView.reload();
                    break;
            }
        }

        @Override
        public void onDismiss(boolean isCancel) {
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids: 3 opens the action sheet, 10 goes back, 11 goes forward, 9 shows the security
        // tip; other ids go to the superclass.
        if (item.getItemId() == 3) {
            ActionListSheet.createBuilder(getContext(), getParentFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .setOtherButtonTitles(getResources().getString(AppResources.string.browser_refresh), getResources().getString(AppResources.string.browser_open_in_browser))
                    .setCancelButtonTitle("Cancel")
                    .setListener(actionSheetListener).show();
            return true;
        } else if (item.getItemId() == 10) {
            Log.e(logTag, "--MENU_ITEM_BACK--" + "url:" + this.webView.getUrl());
            if (null != webView && webView.canGoBack()) {
                if (webView.getUrl().contains("paymentmanagement")) {
                    this.goBack();
                } else {
                    this.goBack();
                }

            }
            return true;
        } else if (item.getItemId() == 11) {
            Log.e(logTag, "--MENU_ITEM_FORWARD--" + "url:" + this.webView.getUrl());
            if (webView != null && webView.canGoForward()) {
                webView.goForward();
            }
            return true;
        } else if (item.getItemId() == 9) {
            DialogUtils.showAlertDialogRes(context, AppResources.string.txt_title_discovery_live_demo,
                    AppResources.string.dlg_txt_discovery_security_tip, 0, AppResources.string.ok, true, null);
            return true;
        } else {
            Log.e(logTag, "--else--" + "url:" + this.webView.getUrl());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++){

            Log.e("aaa", "权限的结果  onRequestPermissionsResult" + permissions[i]);
        }
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String>
            list) {
        for (Object s : list) {
            Log.e("aaa", "" + s);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String>
            list) {
        for (Object s : list) {
            Log.e("aaa", "" + s);
        }

    }

    /**
     * Sends the selected folder id to the album callback that the page's "upload" action stored;
     * it does nothing before the first upload request. It runs on every onResume, so the page is
     * notified again each time the fragment comes back.
     */
    public void notifyAlbumResult() {
        if (TextUtils.isEmpty(albumCallbackName)) {
            return;
        }
        String newStr = "" + albumCallbackName + "(" + folderId + ")";
        webView.loadUrl(newStr);
    }

    String albumCallbackName;

    /**
     * Read permission is granted on the URI so the receiving app can open the content; a null URI
     * shares nothing.
     */
    public void shareMedia(boolean isImage, Uri uri) {
        if (uri == null) {
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        if (isImage) {
            share.setType("image/*");
        } else {
            share.setType("video/*");
        }

        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        share.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(share, "Share!"));
    }

    /**
     * Empty URL or name skips the download and its dialog; otherwise a dialog for one item is
     * shown and the download is queued through CloudDiskApi.
     */
    public void startDownload(String url, String fileName) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return;
        }
        new DownloadCountDialog(getContext(), 1).show();
        Log.e("aaa", "");
        CloudDiskApi.getInstance().startDownload(url, fileName);
    }

    /**
     * The dialog shows the number of items, and the whole list is queued in one call.
     */
    public void startDownloadList(ArrayList<DownloadItem> list) {
        new DownloadCountDialog(getContext(), list.size()).show();
        CloudDiskApi.getInstance().enqueueDownloads(list);
    }

    /**
     * Progress dialog for the "share" action; created only when none exists and cleared once the
     * share result arrives.
     */
    NightLightTimerFragment downloadDialog;

    @Override
    public void onResume() {
        super.onResume();
        notifyAlbumResult();
    }

    @Override
    protected boolean isLazyLoad() {
        return true;
    }

    @Override
    protected void onLazyInit(Bundle bundle) {
        // Loads the home page with a fresh history the first time the fragment is lazily
        // initialised; an empty homeUrl loads nothing.
        if (!TextUtils.isEmpty(homeUrl)) {
            resetAndLoad(homeUrl);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // needsTokenRefresh is tested first, so homeUrl is not read while it is still null before
        // onCreate. The pattern needs at least two word characters after "tokenid=", for example
        // "tokenid=ab12&x=1" becomes "tokenid=<current token>&x=1".
        if (needsTokenRefresh && homeUrl.contains("tokenid")) {
            // 换token
            homeUrl = homeUrl.replaceAll("tokenid=\\w{2,}", "tokenid=" + LoginManager.getToken());
            needsTokenRefresh = false;
        }
        if (webView != null) {
            // WebView processing follows the fragment's visibility, the same as in
            // onHiddenChanged.
            if(isVisibleToUser){
                webView.onResume();
            }else {
                webView.onPause();
            }
        }
    }

    @Override
    protected void initViews() {
        webView = (WebView) findView(AppResources.id.web_client);
        progressBar = (ProgressBar) findView(AppResources.id.view_loading);
        errorView = (LinearLayout) findView(AppResources.id.ll_errorview);
        dragHintView = (TextView) findView(AppResources.id.mDragTv);

        errorView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the error view retries the home page only when the network is up;
                // otherwise it only shows a toast.
                if (CommonUtils.isNetworkAvailable(getContext())) {
                    resetAndLoad(homeUrl);
                } else {
                    AppUtils.showCenteredToast("Network error");
                }
            }
        });

        this.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Older WebView builds lack this static method, so the NoSuchMethodError is caught and
        // debugging stays off.
        try {
            WebView.setWebContentsDebuggingEnabled(DecodePrefs.getDecodeBoolean("", false));
        } catch (NoSuchMethodError e) {
            Log.e("aaa", "Webview do not have setWebContentsDebuggingEnabled method.");
        }

        WebSettings webSettings = this.webView.getSettings();

        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Pages load without cache while online; when the network is down at setup, cached copies
        // are used first. The choice is made once, here.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        if (!CommonUtils.isNetworkAvailable(context)) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);


        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccessFromFileURLs(true);

        String ua = WebSettings.getDefaultUserAgent(context);
        String userName = LoginManager.getDisplayAccount();
        String userAgentPrefix = "";
        // For a logged-in user the prefix reads
        // "User/<name>/<platform>/<versionName>/<versionCode>" and is put directly in front of the
        // default user agent, so the page can identify the account and app build.
        if (!TextUtils.isEmpty(userName)) {

            userAgentPrefix += "User/" + userName + "/" + UrlConfig.platformName() + "/" + CydedexApp.getVersionName() + "/" + CydedexApp.getVersionCode();


        }
        userAgentPrefix += "";
        ua = userAgentPrefix + ua;
        webSettings.setUserAgentString(ua);

        this.webView.setWebChromeClient(new BrowserChromeClient());
        this.webView.setWebViewClient(new BrowserWebViewClient());

        // The bridge gets homeUrl as it is at this point; a later change to the token in homeUrl
        // does not reach the bridge.
        webView.addJavascriptInterface(new JsBridge(context, webView, homeUrl, this), "NativeAPI");

        // the home URL carries the login token, so it is masked in the log
        Log.d("aaa", "mUrl:" + homeUrl.replaceAll("token=[^&]*", "token=***"));
        // Billing is set up last, after the views and bridge exist, so a payment request from the
        // page finds a client.
        initBilling();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_browser_netdisk, container, false);
    }

    public boolean isHeaderVisible() {
        return false;
    }

    @Override
    protected void onMessageEvent(EventMessage event) {
        super.onMessageEvent(event);
        // Event 425 and 426 are ignored, 427 hides the drag hint, and 428 reloads the home page;
        // exceptions from the reload, such as after the WebView has been destroyed, are ignored.
        switch (event.what) {
            case 425:
            case 426:
                break;
            case 427:

                dragHintView.setVisibility(View.GONE);

                break;
            case 428:
                try {
                    resetAndLoad(homeUrl);
                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * History record; onPageFinished stores only non-null URLs, so url is never null for a stored
     * entry.
     */
    class HistoryEntry {
        public String url;
        public String title;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        /**
         * Equality compares only URLs, so stack.contains finds a page again even if its title
         * changed; a String equal to the URL also counts as equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (o instanceof HistoryEntry) {
                return this.url.equals(((HistoryEntry) o).url);
            } else if (o instanceof String) {
                return o.equals(this.url);
            }
            return false;
        }
    }

    /**
     * One file of a "downloadList" request: the remote URL and the name to save it under.
     */
    public class DownloadItem {
        public String url;
        public String name;

        public DownloadItem(String url, String name) {
            this.url = url;
            this.name = name;
        }
    }

    /**
     * Bridge object the page reaches as "NativeAPI"; webAction runs its actions by name and sends
     * results back through the callback names the page supplies.
     */
    public class JsBridge extends WebViewBridge {
        public JsBridge(Context context, WebView webView, String url, Object fragment) {
            super(context, webView, url, fragment);
        }

        /**
         * Lets TokenCallback reach the enclosing fragment's WebView.
         */
        BrowserFragment2 getFragment() {
            return BrowserFragment2.this;
        }

        @JavascriptInterface
        public void leavePage(String param){
        }

        @JavascriptInterface
        public void callPhone(String param){
        }


        @Override
        @JavascriptInterface
        public void close() {
        }

        @Override
        public void do_payment(String param) {

        }

        @Override
        public void do_payment(String product_id, String pur_at_human, String ctime, String orderid,
                               String token, int is_upgrade, String product_offer, String product_type,
                               final String callback) {
        }

        /**
         * Runs the action named by the page. Any JSON or other exception inside an action is
         * caught and logged, so malformed input ends that action without a callback to the page.
         */
        @Override
        public void webAction(String action, final String jsonStr, final String callback) {
            Log.e("aaa", "action:" + action + "  content:" + jsonStr + "   callback:" + callback);
            try {
                switch (action) {
                    case "payment": {
                        Log.e("aaa", "" + jsonStr + "   " + callback);
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        // The order id and token are saved in the volatile fields because the
                        // polling and the billing listener read them later from other threads.
                        if (jsonObject.has("order_id")) {
                            orderId = jsonObject.getString("order_id");
                            Log.e("aaa", "" + orderId);
                        }
                        String product_id = jsonObject.has("product_id") ? jsonObject.getString("product_id") : blankText;
                        if (jsonObject.has("")) {
                            product_id = jsonObject.getString("");
                        }
                        String account_id = blankText;
                        if (jsonObject.has("account_id")) {
                            account_id = jsonObject.getString("account_id");
                            accountId = account_id;
                        }
                        String profile_id = blankText;
                        if (jsonObject.has("profile_id")) {
                            profile_id = jsonObject.getString("profile_id");
                            profileId = profile_id;
                        }

                        int upgradeType = jsonObject.has("") ? jsonObject.getInt("") : 0;

                        if (jsonObject.has("token")) {
                            payToken = jsonObject.getString("token");
                        }
                        String orderid = jsonObject.has("") ? jsonObject.getString("") : blankText;
                        // The callback name is saved before the purchase starts, because every
                        // later result, from the flow or from polling, goes to it.
                        callbackName = callback;
                        String product_offer = jsonObject.optString("offer","");
                        jsonObject.optString("product_type","");
                        startSubscription(product_id, account_id, profile_id, upgradeType, product_offer, orderid);
                    }
                    break;
                    case "download": {
                        JSONObject content = new JSONObject(jsonStr);

                        String url = content.getString("url");
                        String name = content.getString("name");
                        Log.e("aaa", "" + jsonStr);
                        startDownload(url, name);

                    }
                    break;
                    case "downloadList": {
                        // Every item needs "url" and "name"; one bad item throws before anything
                        // is queued, so the whole list is dropped.
                        JSONArray content = new JSONArray(jsonStr);
                        ArrayList<BrowserFragment2.DownloadItem> downloadList = new ArrayList<>();
                        for (int i = 0; i < content.length(); i++) {
                            JSONObject json = content.getJSONObject(i);

                            Log.e("aaa", "" + json.toString());
                            DownloadItem downloadItem = new DownloadItem(json.getString("url"),
                                    json.getString("name"));
                            downloadList.add(downloadItem);
                        }
                        startDownloadList(downloadList);
                    }
                    break;
                    case "upload": {
                        JSONObject params = new JSONObject(jsonStr);

                        // From Android 13 media access is split into image and video permissions:
                        // with neither held, both are requested (code 123); otherwise only the
                        // missing one (124 for images, 125 for videos). Older versions ask for
                        // storage write access under 125. Each request returns early, so the page
                        // must call upload again once it is granted.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            boolean pictrue = EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_MEDIA_IMAGES);
                            boolean video = EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_MEDIA_VIDEO);
                            if (!pictrue && !video) {
                                String [] sss = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos and videos on this device?", 123, sss);
                                return;
                            } else if (pictrue == false) { // 没权限的一个一个的请求 123 124 125
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos on this device?", 124, Manifest.permission.READ_MEDIA_IMAGES);
                                return;
                            } else if (video == false) {
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access videos on this device?", 125, Manifest.permission.READ_MEDIA_VIDEO);
                                return;
                            }
                        } else {
                            if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos on this device?", 125, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                return;
                            }
                        }


                        String folderId = params.getString("folder_id");
                        String folderName = params.getString("folder_name");
                        // The callback and folder are saved so notifyAlbumResult can answer the
                        // page when the fragment resumes after AlbumActivity.
                        albumCallbackName = callback;
                        BrowserFragment2.this.folderId = folderId;
                        Intent intent = new Intent(getContext(), AlbumActivity.class);
                        intent.putExtra("folder_id", folderId);
                        intent.putExtra("folder_name", folderName);
                        startActivity(intent);
                        Log.e("aaa", "" + action + "  " + jsonStr + "   " + folderId);


                    }
                    break;
                    case "share": {
                        // StorageConfig.running is set to false while files are fetched for
                        // sharing; cancelling the dialog sets it back to true.
                        StorageConfig.running = false;
                        JSONArray jsonArray = new JSONArray(jsonStr);
                        Log.e("aaa", "share" + "   " + jsonStr);
                        ArrayList<ShareQueue.DownloadInfo> downloadList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject json = jsonArray.getJSONObject(i);

                            Log.e("aaa", "" + json.toString());
                            // Each entry needs "url", "name" and a numeric "size"; a missing field
                            // aborts the whole share before the dialog opens.
                            ShareQueue.DownloadInfo downloadItem = new ShareQueue.DownloadInfo(json.getString("url"), json.getString("name"), json.getLong("size"));
                            downloadList.add(downloadItem);
                            Log.e("aaa", downloadItem.toString());
                        }
                        if (downloadDialog == null) {
                            downloadDialog = new NightLightTimerFragment(getContext(), new NightLightTimerFragment.CancelListener() {
                                @Override
                                public void onCancel() {
                                    StorageConfig.running = true;
                                }
                            });
                        }
                        downloadDialog.show();
                        ShareQueue.withPending(downloadList).shareAll(downloadList, new ArrayListCallback() {
                            @Override
                            public void onResult(ArrayList objects) {
                                if (downloadDialog != null) {
                                    downloadDialog.dismiss();
                                    downloadDialog = null;
                                }
                                // An empty result only dismisses the dialog and shares nothing.
                                if (objects.isEmpty()) {
                                    return;
                                }
                                ArrayList<Uri> uris = new ArrayList<>();
                                boolean bSame=true;
                                for (Object o : objects) {
                                    File file = (File) o;
                                    boolean isImage = MediaUtils.isImageFile(file.getName());

                                    uris.add(findMediaUri(getContext(), isImage, file.getAbsolutePath()));
                                    if (bSame && !isImage) bSame=false;
                                }
                                StorageConfig.running = false;
                                if (bSame) {
                                    Intent share = new Intent();
                                    share.setAction(Intent.ACTION_SEND_MULTIPLE);
                                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    share.setType("image/*");

                                    startActivity(Intent.createChooser(share, "Share"));
                                    return;
                                }

                                File file2 = (File) objects.get(0);
                                boolean isImage2 = MediaUtils.isImageFile(file2.getName());
                                Uri uri = findMediaUri(getContext(), isImage2, file2.getAbsolutePath());
                                if (uri == null) {
                                    uri = Uri.parse("file://" + file2.getAbsolutePath());
                                }
                                shareMedia(isImage2, uri);
                            }
                        });
                    }
                    break;
                    case "systemConfig": {
                        JSONObject jsonObject = new JSONObject(jsonStr);


                        // The three settings are saved before the permission check, so they are
                        // kept even when a missing permission stops the backup from starting.
                        StorageConfig.retryCount = jsonObject.getInt("auto_save");
                        StorageConfig.debugEnabled = jsonObject.getBoolean("back_up");
                        StorageConfig.trimming = jsonObject.getBoolean("only_wifi");

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            boolean pictrue = EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_MEDIA_IMAGES);
                            boolean video = EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_MEDIA_VIDEO);
                            if (!pictrue && !video) {
                                String [] sss = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos and videos on this device?", 123, sss);
                                return;
                            } else if (pictrue == false) { // 没权限的一个一个的请求 123 124 125
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos on this device?", 124, Manifest.permission.READ_MEDIA_IMAGES);
                                return;
                            } else if (video == false) {
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access videos on this device?", 125, Manifest.permission.READ_MEDIA_VIDEO);
                                return;
                            }
                        } else {
                             if (!EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                EasyPermissions.requestPermissions(BrowserFragment2.this, "Allow Demo Home to access photos on this device?", 125, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                return;
                            }
                        }


                        Log.e("aaa", "" + StorageConfig.debugEnabled);
                        // Automatic backup is switched on or off by the page's "back_up" value.
                        UploadManager2.getInstance().autoBackup(StorageConfig.debugEnabled);

                    }
                    break;
                    case "getToken" : {
                        Log.e("aaa", "请求token==============================================" + " 000");
                        // On the UI thread the page first gets the current token at once. An
                        // automatic login follows only if the last one was at least ten minutes
                        // (600000 ms) ago; for example, requests at 0, 5 and 11 minutes log in at
                        // 0 and 11 only. After the login, TokenCallback sends the token to the
                        // same callback and event 419 is posted with homeUrl.
                        BrowserFragment2.this.runOnUi(() -> {
                            String result = "javascript:" + callback + "('" + LoginManager.getToken() + "')";
                            // the script carries the login token, so only the callback is logged
                            Log.e("aaa", "更新token" + "   " + callback);
                            getFragment().webView.loadUrl(result);
                            // The time is recorded before autoLogin starts, so requests during a
                            // slow login fall inside the ten-minute window and do not start
                            // another login.
                            long mTime = System.currentTimeMillis() ;
                            if (mTime - getFragment().lastTokenTime < 10 * 60 * 1000) {
                                Log.e("aaa", "请求token==============================================" + " 001");
                                return;
                            }

                            getFragment().lastTokenTime = mTime;
                            Log.e("aaa", "请求token==============================================" + " 002");

                            LoginManager.autoLogin((code, data) -> {
                                getFragment().runOnUi(new TokenCallback(JsBridge.this, callback));
                                NavigationHelper.openPlayer(new EventMessage(419, getFragment().homeUrl));
                            });
                        });
                    }
                        break;
                    case "uploadList": {
                        Log.e("aaa", "查看文件上传进度" + "   ");
                        // Opens the native upload-progress screen; the JSON content is not used.
                        startActivity(new Intent(BrowserFragment2.this.context, ProgressActivity.class));
                    }
                    break;
                }
            } catch (Exception e) {
                Log.e("aaa", "webAction:" + "  " + e.toString());
            }
        }


    }
}
