/*
 * Shows a small, undimmed notice near the bottom of the screen, with a thumbnail and a message
 * saying where a flashback or alert clip was saved. The constructor extracts the clip's first
 * frame and stores the tip type and device. onCreate then sets the message text before it sizes
 * and places the window. A negative tip type builds the flashback message from device ownership,
 * from whether StorageConfig.maxSize is positive and from the value of StorageConfig.retryCount. A
 * zero or positive type picks a fixed alert clip message.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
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

import app.media.MediaUtils;
import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;
import cydedex.storage.StorageConfig;

public class FlashbackTipDialog extends Dialog {
    /**
     * Read only by updateFlashbackText; when it is null, the title keeps the layout's text.
     */
    private DeviceItem device;
    /**
     * First frame of the clip; the image view is left as laid out when this is null.
     */
    private Bitmap thumbnail;
    private TextView titleText;
    /**
     * Set once by the constructor and read in onCreate to choose the text setter.
     */
    int tipType;  //小于0显示 Flashback 提示，否则为 Alert Clip 提示类型


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_snapshot_tip);

        titleText = findViewById(AppResources.id.mTv_Title);
        // The title view must be bound before either text setter runs, since both write to it.
        if (tipType < 0) {
            updateFlashbackText();
        } else {
            setClipTipText(tipType);
        }

        Window window = getWindow();
        // With bottom gravity, params.y sets how far the window sits above the bottom edge, here
        // 320 pixels, and dimAmount 0 keeps the screen behind from darkening.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        params.x = 0;
        params.y = 320;
        params.dimAmount = 0f;
        window.setAttributes(params);

        ImageView imageView = findViewById(AppResources.id.mIv);
        if (thumbnail != null) {
            imageView.setImageBitmap(thumbnail);
        }
    }

    /**
     * 构造函数
     *
     * @param context             上下文
     * @param clipTip             提示类型
     * @param item                设备item
     * @param clipUrl             剪辑文件地址
     */
    public FlashbackTipDialog(Context context, int clipTip,DeviceItem item,String clipUrl) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.tipType = clipTip;
        // The frame is taken at position 0 on the thread that builds the dialog, and onCreate
        // skips a null result.
        this.thumbnail = MediaUtils.extractFrame(clipUrl, 0L);
        this.device = item;
    }

    /**
     * 更新 Flashback 等提示文本
     */
    public void updateFlashbackText() {
        // A null device leaves the title untouched.
        if (null != device) {
            /**
             * 云存策略
             *
             * 【1】只保存至Vault：Vault
             * 【2】只保存至CamerRoll：CamerRoll
             * 【3】保存至Vault和CamerRoll：Vault+CamerRoll
             */
            if (device.isOwned()) {
                Logger.logErrorTagged("aaa"," "+" 000");
                // An owned device with maxSize of zero or below gets the subscribe prompt; a
                // positive maxSize chooses the message by retryCount instead.
                if (StorageConfig.maxSize <= 0) {
                    //自己的设备   未开通云服务
                    Logger.logErrorTagged("aaa", "自己的设备" + "============" + "  未开通云服务" + "============" + "  002" + "" + " " + StorageConfig.retryCount);
                    String text = "Flashback saved to camera roll. Subscribe the Vault service now, you can save your pictures and videos to the Vault Cloud Storage automatically in the future. <u>Subscribe Now</u>";
                    // Html.fromHtml removes the underline tag, so the indices of the displayed
                    // text differ from those of the source string.
                    CharSequence charSequence = Html.fromHtml(text);
                    titleText.setText(charSequence);
                    titleText.setMovementMethod(LinkMovementMethod.getInstance());

                    // Tapping the link opens the plan page through WebLauncher, and
                    // updateDrawState keeps the span from drawing its own underline.
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            WebLauncher.openVaultPlan(getContext());
                            Log.e("aaa","点击事件被触发a");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false); // This will remove the underline
                        }
                    };


                    // The span runs from "Subscribe Now" to the end of the text. lastIndexOf looks
                    // the phrase up in the converted text, so wording changes before it do not
                    // shift the link. If the phrase were gone, start would be -1 and setSpan would
                    // throw.
                    SpannableString spannableString = new SpannableString(charSequence);
                    // 设置可点击的部分，"Subscribe Now" 从索引 159 到文本末尾
                    int start = charSequence.toString().lastIndexOf("Subscribe Now");
                    int end = charSequence.length();
                    spannableString.setSpan(clickableSpan, start, end, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

                    titleText.setText(spannableString);
                    // LinkMovementMethod is what routes taps on the text to the ClickableSpan.
                    titleText.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    //自己的设备   开通云服务
                    Logger.logErrorTagged("aaa", "自己的设备" + "============" + "  开通云服务" + "============" + "  001" + "" + " " + StorageConfig.retryCount);
                    // retryCount 1, 2 and 3 select vault only, camera roll only, and both; any
                    // other value leaves the title as it was.
                    if (StorageConfig.retryCount == 1) {
                        titleText.setText("Flashback saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleText.setText("Flashback saved to Camera Roll.");
                    } else if (StorageConfig.retryCount == 3) {
                        titleText.setText("Flashback saved to Camera Roll and Acme Vault");
                    }
                }
            } else {
                //分享的设备
                if (StorageConfig.maxSize > 0) {
                    //分享的设备  开通云服务
                    Logger.logErrorTagged("aaa", "分享的设备" + "============" + "  开通云服务" + "============" + "  002" + "" + " " + StorageConfig.retryCount);

                    // Shared devices with storage use the same retryCount mapping but never show
                    // the subscribe prompt.
                    if (StorageConfig.retryCount == 1) {
                        titleText.setText("Flashback saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleText.setText("Flashback saved to Camera Roll");
                    } else if (StorageConfig.retryCount == 3) {
                        titleText.setText("Flashback saved to Camera Roll and Acme Vault");
                    }
                } else {
                    //分享的设备  未开通云服务
                    Logger.logErrorTagged("aaa", "分享的设备" + "============" + "  未开通云服务" + "============" + "  002" + "" + " " + StorageConfig.retryCount);
                    // A shared device without storage always reports the camera roll.
                    titleText.setText("Flashback saved to Camera Roll");
                }
            }
        }
    }

    /**
     * 0: Alert Clip saved to Vault
     * 1: Alert Clip saved to Camera Roll
     */
    public void setClipTipText(int type) {
        Logger.logErrorTagged("aaa"," "+" 000");
        // Only types 0 and 1 change the title; any other non-negative type keeps the layout's
        // text.
        switch (type) {
            case 0:
                titleText.setText("Alert Clip saved to Acme Vault");
                break;
            case 1:
                titleText.setText("Alert Clip saved to Camera Roll.");
                break;
        }
    }
}
