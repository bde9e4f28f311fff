/*
 * Shows a web page in a popup dialog whose WebView is sized from the screen width, and lets the
 * page's script close the popup or navigate away through a bridge object. The constructor inflates
 * the layout, sizes the container and WebView, creates the dialog and registers the bridge. show()
 * displays the dialog and only then loads the URL, so the page is fetched again on each show call.
 * The nested bridge subclass uses the outer dialog field and dismisses the dialog before handing
 * each navigation request to the inherited implementation.
 */
package com.cydedex.support.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppResources;
import com.cydedex.support.hybrid.WebViewBridge;

import app.util2.DisplayUtil;

public class HomeWebCustomDlg implements View.OnClickListener {

    private Dialog mDialog;
    private Context mContext;
    private View mRootView;
    private WebView mWebView;
    private View mBtnClose;

    private String mUrl;

    /**
     * The outside flag decides both tap-outside and back-key cancellation; the URL is kept until
     * show() loads it.
     */
    public HomeWebCustomDlg(Context context, String url, boolean outside) {
        mContext = context;
        mUrl = url;
        initView(context, outside);
    }

    private void initView(Context context, boolean outside) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        mRootView = LayoutInflater.from(context).inflate(AppResources.layout.dlg_home_web_custom, null);
        View view = mRootView.findViewById(AppResources.id.dlg_container);
        // The width is four fifths of the screen and the WebView height is four thirds of that
        // width, so a 1080 px screen gives 864 by 1152 px.
        int width = DisplayUtil.getScreenWidth(mContext) * 4 / 5;
        int height = width * 4 / 3;
        {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
            lp.width = width;
            // Only the container's width is fixed; its height follows its content.
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            view.setLayoutParams(lp);
        }
        {
            mBtnClose = mRootView.findViewById(AppResources.id.iv_close);
            mBtnClose.setOnClickListener(this);
        }
        {
            mWebView = mRootView.findViewById(AppResources.id.web_view);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mWebView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            mWebView.setLayoutParams(lp);
        }

        builder.setView(mRootView);
        builder.setCancelable(false);
        mDialog = builder.create();
        // These calls on the created dialog replace the builder's setCancelable(false), so the
        // outside flag alone decides whether back presses and outside taps dismiss it.
        mDialog.setCanceledOnTouchOutside(outside);
        mDialog.setCancelable(outside);
        {
            // 设置背景透明
            mDialog.getWindow().setBackgroundDrawableResource(AppResources.color.transparent);
        }
        {
            WebSettings settings = mWebView.getSettings();
            // A zero color is fully transparent, which matches the transparent window background,
            // so only the page content is drawn.
            mWebView.setBackgroundColor(0);
            settings.setJavaScriptEnabled(true);
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient());
            // Script on the page reaches the bridge under the name NativeAPI; this wrapper
            // instance is passed as the last constructor argument.
            mWebView.addJavascriptInterface(new NativeAPIJavascriptImpl(mContext, mWebView, mUrl, this), "NativeAPI");
        }
    }

    /**
     * A null or empty URL leaves the WebView blank; otherwise the old content is cleared first, so
     * a dialog that is shown again does not briefly display the previous page.
     */
    private void startLoading() {
        if (!TextUtils.isEmpty(this.mUrl)) {
            mWebView.clearView();
            mWebView.loadUrl(this.mUrl);
        }
    }

    /**
     * Loading starts after the dialog is visible, and the dialog is returned so callers can attach
     * listeners to it or dismiss it.
     */
    public Dialog show() {
        if (mDialog != null) {
            mDialog.show();
            startLoading();
        }
        return mDialog;
    }

    @Override
    public void onClick(View v) {
        // Only the close icon registers this listener, and the id check keeps any other view from
        // dismissing the dialog.
        if (v.getId() == AppResources.id.iv_close) {
            mDialog.dismiss();
        }
    }

    /**
     * Each navigation override dismisses the outer dialog before delegating, so the popup is
     * already gone when the inherited navigation runs.
     */
    public class NativeAPIJavascriptImpl extends WebViewBridge {

        public NativeAPIJavascriptImpl(Context context, WebView webView, String appNativeUrl, Object jwebView) {
            super(context, webView, appNativeUrl, jwebView);
        }

        @Override
        @JavascriptInterface
        public void open(String url) {
            mDialog.dismiss();
            super.open(url);
        }

        @Override
        @JavascriptInterface
        public void jump(String url) {
            mDialog.dismiss();
            super.jump(url);
        }

        @Override
        @JavascriptInterface
        public void jump(String url, String title) {
            mDialog.dismiss();
            super.jump(url, title);
        }

        @Override
        public void do_payment(String productId, String sku, String price,
                               String currency, String desp, int quantity,
                               String item_id, String notify_url, String extra_param) {

        }

        @Override
        public void do_payment(String jsonOrderInfo) {

        }

        /**
         * Lets the page close the popup without navigating; nothing is delegated to the base
         * class.
         */
        @Override
        @JavascriptInterface
        public void close() {
            mDialog.dismiss();
        }

    }

}
