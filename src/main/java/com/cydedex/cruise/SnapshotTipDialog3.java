/*
 * Shows a dialog anchored near the bottom of the screen with a captured image and a line telling
 * the user where the recording was saved. The text depends on whether the device is owned, on
 * StorageConfig.maxSize being positive and on StorageConfig.retryCount. Both values are static
 * shared state read at the moment the text is set. For owned devices whose maxSize is not
 * positive, the message ends in a tappable Subscribe Now link that opens the vault plan page.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;
import cydedex.storage.StorageConfig;

public class SnapshotTipDialog3 extends Dialog {

    private Bitmap image;

    private TextView titleView;

    private DeviceItem deviceItem;

    public SnapshotTipDialog3(Context context, DeviceItem device, Bitmap bitmap) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        image = bitmap;
        deviceItem = device;
    }

    /**
     * Writes to titleView, so it must run after onCreate has looked that view up. A null device
     * sets nothing, and in the positive-maxSize branches a retryCount other than 1, 2 or 3 also
     * leaves the layout's own text.
     */
    public void updateTipText() {
        if (deviceItem != null) {
            if (deviceItem.isOwned()) {
                Logger.logErrorTagged("aaa", "  000");
                // Only a positive maxSize selects the per-destination messages below.
                if (StorageConfig.maxSize > 0) {
                    Logger.logErrorTagged("aaa", "自己的设备============  开通云服务============  001 " + StorageConfig.retryCount);

                    // 只保存到vault
                    if (StorageConfig.retryCount == 1) {
                        titleView.setText("Recording saved to Acme Vault");
                    }
                    // 只保存本地
                    else if (StorageConfig.retryCount == 2) {
                        titleView.setText("Recording saved to Camera Roll");
                    }
                    // 保存本地&vault
                    else if (StorageConfig.retryCount == 3) {
                        titleView.setText("Recording saved to Camera Roll and Acme Vault");
                    }

                } else {

                    Logger.logErrorTagged("aaa", "自己的设备============  未开通云服务============  002 " + StorageConfig.retryCount);
                    // Html.fromHtml turns the u tag into an underline span, so the underline on
                    // Subscribe Now comes from the markup.
                    CharSequence text = Html.fromHtml("Recording saved to camera roll. Subscribe the Vault service now, you can save your pictures and videos to the Vault Cloud Storage automatically in the future. <u>Subscribe Now</u>");
                    titleView.setText(text);
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                    ClickableSpan subscribeSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            // Opens the vault plan page using this dialog's context.
                            WebLauncher.openVaultPlan(getContext());
                            Log.e("aaa", "点击事件被触发a");
                        }

                        @Override
                        public void updateDrawState(TextPaint paint) {
                            super.updateDrawState(paint);
                            // Turns off the default link underline that ClickableSpan applies to
                            // its text.
                            paint.setUnderlineText(false);
                        }
                    };
                    // The span starts at "Subscribe Now" at the end of the text
                    SpannableString spannable = new SpannableString(text);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from spreading to text inserted at
                    // either of its ends.
                    spannable.setSpan(subscribeSpan, 158, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleView.setText(spannable);
                    // LinkMovementMethod is what passes taps on the TextView to
                    // ClickableSpan.onClick; without it the link would not respond.
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }else {
                // Shared devices get the same destination messages, but when maxSize is not
                // positive they get plain text with no subscription link.
                if (StorageConfig.maxSize > 0) {

                    Logger.logErrorTagged("aaa", "分享的设备============  开通云服务============  002 " + StorageConfig.retryCount);
                    // 只保存到vault
                    if (StorageConfig.retryCount == 1) {
                        titleView.setText("Recording saved to Acme Vault");
                    }
                    // 只保存本地
                    else if (StorageConfig.retryCount == 2) {
                        titleView.setText("Recording saved to Camera Roll");
                    }
                    // 保存本地&vault
                    else if (StorageConfig.retryCount == 3) {
                        titleView.setText("Recording saved to Camera Roll and Acme Vault");
                    }
                } else {
                    Logger.logErrorTagged("aaa", "分享的设备============  未开通云服务============  002 " + StorageConfig.retryCount);
                    titleView.setText("Recording saved to Camera Roll");
                }
            }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_snapshot_tip);
        titleView = findViewById(AppResources.id.mTv_Title);
        // Called only after titleView is assigned above, because updateTipText writes to it.
        updateTipText();
        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.x = 0;
        wlp.y = 320;
        wlp.dimAmount = 0f;
        w.setAttributes(wlp);

        ImageView mIv = findViewById(AppResources.id.mIv);
        // A null bitmap leaves the layout's own image.
        if (image != null) {
            mIv.setImageBitmap(image);
        }

    }

}
