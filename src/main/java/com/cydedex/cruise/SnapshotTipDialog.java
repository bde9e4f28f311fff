/*
 * Shows a bottom-anchored, non-dimming dialog whose message depends on whether the device is owned
 * and on the shared StorageConfig values, with an image loaded from a URL. The constructor only
 * stores its inputs; all view work happens in onCreate, which inflates the layout, fills the title
 * through showTipText, places the window and then starts the image load.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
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
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;
import cydedex.storage.StorageConfig;

/**
 * @brief 下半部分的弹出框
 */
public class SnapshotTipDialog extends Dialog {
    /**
     * Read once in onCreate; null or empty means no image is requested.
     */
    private String imageUrl;
    private DeviceItem device;
    /**
     * Set in onCreate; showTipText dereferences it, so calling that method before onCreate fails.
     */
    private TextView   titleView;

    public SnapshotTipDialog(Context context, DeviceItem device, String imageUrl) {
        super( context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.imageUrl = imageUrl;
        this.device = device;
    }

    /**
     * Branches on ownership, then StorageConfig.maxSize, then StorageConfig.retryCount; a null
     * device leaves the title as the layout defines it.
     */
    public void showTipText(){
        if(device != null){

            if(device.isOwned()){
                Logger.logErrorTagged("aaa", "  000");
                 if(StorageConfig.maxSize <= 0){
                     Logger.logDebugTagged("aaa", "自己的设备============  未开通云服务============  002 " + StorageConfig.retryCount);

                     final String text = "Alerts Clip saved to your camera roll. Subscribe to the Vault cloud service now to automatically save your pictures and videos to the Vault in the future.<u>Subscribe Now</u>";
                     // fromHtml strips the tags, so positions below count characters of cs, not of
                     // text.
                     final CharSequence cs = Html.fromHtml(text);
                     titleView.setText(cs);
                     titleView.setMovementMethod(LinkMovementMethod.getInstance());


                     ClickableSpan clickableSpan = new ClickableSpan() {
                         @Override
                         public void onClick(View widget) {
                             WebLauncher.openVaultPlan(getContext());

                             Log.e("aaa", "点击事件被触发a");
                         }


                         // Keeps the span's link colour but removes the underline ClickableSpan
                         // would otherwise draw.
                         @Override
                         public void updateDrawState(TextPaint ds) {
                             //去掉下划线
                             super.updateDrawState(ds);
                             ds.setUnderlineText(false);
                         }
                     };

                     SpannableString spannableString = new SpannableString(cs);
                     // The clickable part runs from index 153 to the end of cs; setSpan throws
                     // IndexOutOfBoundsException if 153 is beyond cs.length().
                     spannableString.setSpan(clickableSpan,153,cs.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                     titleView.setText(spannableString);
                     // The movement method is what delivers taps to the ClickableSpan; without it
                     // openVaultPlan is never reached.
                     titleView.setMovementMethod(LinkMovementMethod.getInstance());
                }


                else {
                     Logger.logErrorTagged("aaa", "自己的设备============  开通云服务============  001 " + StorageConfig.retryCount);
                     // Only retryCount 1, 2 or 3 changes the title; other values keep the layout
                     // text.
                     if(StorageConfig.retryCount == 1){
                         titleView.setText("Alert Clip saved to Acme Vault");
                     }else if(StorageConfig.retryCount == 2){
                         titleView.setText("Alert Clip saved to Camera Roll");
                     }else if(StorageConfig.retryCount == 3){
                         titleView.setText("Alert Clip Saved to Camera Roll and Acme Vault");
                     }



                }

            }
            else {



                // For a device that is not owned, a positive maxSize reuses the retryCount mapping
                // of the owned case.
                if(StorageConfig.maxSize > 0){
                    Logger.logErrorTagged("aaa", "分享的设备============  开通云服务============  002 " + StorageConfig.retryCount);

                    if(StorageConfig.retryCount == 1){
                        titleView.setText("Alert Clip saved to Acme Vault");
                    }else if(StorageConfig.retryCount == 2){
                        titleView.setText("Alert Clip saved to Camera Roll");
                    }else if(StorageConfig.retryCount == 3){
                        titleView.setText("Alert Clip Saved to Camera Roll and Acme Vault");

                    }


                }else {
                    Logger.logErrorTagged("aaa", "分享的设备============  未开通云服务============  002 " + StorageConfig.retryCount);
                    // Without storage size, a shared device always gets this text, whatever
                    // retryCount holds.
                    titleView.setText("Snapshot saved to phone's Photos");
                }
            }


        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls so that the views exist.
        this.setContentView(AppResources.layout.dialog_snapshot_tip);

        titleView = this.findViewById(AppResources.id.mTv_Title);

        // Runs after titleView is assigned, which showTipText needs.
        showTipText();

        Window dialogWindow = getWindow();
        //设置window显示再底部
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.x = 0;
        // BOTTOM gravity makes y an offset up from the bottom edge: 320 px, at full width, with
        // dimAmount 0 so the screen behind is not dimmed.
        lp.y = 320;
        lp.dimAmount = 0;
        dialogWindow.setAttributes(lp);

        ImageView mIv = findViewById(AppResources.id.mIv);
        // The load starts only now, when the view exists, so there is no race between the image
        // and the view lookup.
        if (!TextUtils.isEmpty(imageUrl)){
            ImageLoader.setViewImage(mIv, imageUrl);
        }
    }




}
