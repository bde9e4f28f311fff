/*
 * Shows a bottom-anchored, non-dimming dialog that tells the user where an alert clip was saved,
 * with an optional image above the message. The constructor starts an asynchronous image load, and
 * the result meets the image view either in onCreate or in the load callback, whichever runs
 * second. onCreate picks the message: a fixed text chosen by tipType, or, when tipType is
 * negative, text chosen from the device's ownership and the shared StorageConfig values.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.ImageLoadingListener;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;
import cydedex.storage.StorageConfig;

/**
 * @brief 下半部分的弹出框
 */
public class AlertClipTipDialog extends Dialog {
    /**
     * Filled by the image load's onSuccess; stays null when no URL was given or the load fails,
     * because onFailure does nothing.
     */
    private Bitmap bitmap;
    /**
     * Null until onCreate runs, which is how onSuccess tells whether it can set the bitmap
     * directly or must leave it for onCreate.
     */
    private ImageView imageView;

    /**
     * Read only by showTipForDevice; a null device leaves the title as the layout defines it.
     */
    private DeviceItem device;
    /**
     * Assigned in onCreate; both show methods dereference it, so they must not be called before
     * the dialog is created.
     */
    private TextView   titleView;
    /**
     * A negative value selects the device-based text; 0 and 1 select fixed messages; any other
     * value leaves the layout's title untouched.
     */
    int tipType;


    /**
     * A null or empty imageUrl skips loading, so the image view keeps whatever the layout gives
     * it.
     */
    public AlertClipTipDialog(Context context,int tipType,DeviceItem device, String imageUrl) {
        super( context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.tipType = tipType;

        if(!TextUtils.isEmpty(imageUrl)){
            // This load races with showing the dialog. onCreate uses the bitmap if it has already
            // arrived; an onSuccess that comes after onCreate sets it on the image view.
            ImageLoader.loadImage(imageUrl, new ImageLoadingListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    AlertClipTipDialog.this.bitmap = bitmap;
                    if (imageView != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    Log.e("aaa", "bitmapB  " + System.currentTimeMillis() + "  " + bitmap.getWidth());
                }

                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onFailure(String errorMsg) {

                }

                @Override
                public void onCancelation() {

                }
            });
        }

        this.device = device;


    }

    /**
     * The parameter shadows the field; for example, 1 sets the camera-roll message and 2 changes
     * nothing.
     */
    public void showTipForType(final int tipType){
        Logger.logErrorTagged("aaa", "  000");
        if (tipType == 0){
            titleView.setText("Alert Clip saved to Acme Vault");
        }else if(tipType == 1){
            titleView.setText("Alert Clip saved to Camera Roll.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before any findViewById call, or the lookups below return
        // null.
        this.setContentView(AppResources.layout.dialog_snapshot_tip);

        titleView = this.findViewById(AppResources.id.mTv_Title);

        // Negative tipType means no fixed message was requested, so the text comes from the device
        // and storage state instead.
        if (tipType < 0){
            showTipForDevice();
        }else {
            showTipForType(tipType);

        }

        Window dialogWindow = getWindow();
        //设置window显示再底部
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        // With BOTTOM gravity, y is measured up from the bottom edge, so the full-width dialog
        // sits 320 px above it; dimAmount 0 leaves the screen behind undimmed.
        lp.y = 320;
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);

        // If the bitmap arrived before this point it is shown here; otherwise onSuccess sets it
        // once it arrives.
        imageView = findViewById(AppResources.id.mIv);
        if (bitmap != null){
            imageView.setImageBitmap(bitmap);

        }
    }

    /**
     * Decides by ownership first, then by StorageConfig.maxSize, then by StorageConfig.retryCount;
     * a null device sets nothing.
     */
    public void showTipForDevice() {
        if (device != null) {

            if (device.isOwned()) {
                Logger.logErrorTagged("aaa", "  000");
                if (StorageConfig.maxSize <= 0) {
                    Logger.logErrorTagged("aaa", "自己的设备============  未开通云服务============  002 " + StorageConfig.retryCount);

                    final String text = "Alert Clip saved to camera roll. Subscribe the Vault service now, you can save your pictures and videos to the Vault Cloud Storage automatically in the future. <u>Subscribe Now</u>";
                    // fromHtml drops the tags and turns the u element into an underline, so cs is
                    // shorter than text and any offset into it counts characters of cs.
                    final CharSequence cs = Html.fromHtml(text);
                    titleView.setText(cs);
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());


                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            WebLauncher.openVaultPlan(getContext());

                            Log.e("aaa", "点击事件被触发a");
                        }


                        // Keeps the link colour applied by super but switches off the underline
                        // ClickableSpan draws by default.
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            //去掉下划线
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false);
                        }
                    };

                    SpannableString spannableString = new SpannableString(cs);
                    // The click target runs from index 159 to the end of cs; setSpan throws
                    // IndexOutOfBoundsException if 159 exceeds cs.length().
                    spannableString.setSpan(clickableSpan, 159, cs.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    titleView.setText(spannableString);
                    // Without LinkMovementMethod the TextView does not route taps to the
                    // ClickableSpan, so onClick would never run.
                    titleView.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    Logger.logErrorTagged("aaa", "自己的设备============  开通云服务============  001 " + StorageConfig.retryCount);
                    // Values 1, 2 and 3 each map to one message; any other retryCount leaves the
                    // title text unchanged.
                    if (StorageConfig.retryCount == 1) {
                        titleView.setText("Alert Clip saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleView.setText("Alert Clip saved to Camera Roll.");
                    } else if (StorageConfig.retryCount == 3) {
                        titleView.setText("Alert Clip saved to Camera Roll and Acme Vault");

                    }

                }

            } else {


                // Shared (not owned) device: the same retryCount mapping applies only when maxSize
                // is positive.
                if (StorageConfig.maxSize > 0) {
                    Logger.logErrorTagged("aaa", "分享的设备============  开通云服务============  002 " + StorageConfig.retryCount);

                    if (StorageConfig.retryCount == 1) {
                        titleView.setText("Alert Clip saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleView.setText("Alert Clip saved to Camera Roll");
                    } else if (StorageConfig.retryCount == 3) {
                        titleView.setText("Alert Clip saved to Camera Roll and Acme Vault");
                    }


                } else {
                    Logger.logErrorTagged("aaa", "分享的设备============  未开通云服务============  002 " + StorageConfig.retryCount);
                    // With no storage size, this message is shown whatever retryCount holds.
                    titleView.setText("Alert Clip saved to Camera Roll");
                }
            }


        }
    }


}
