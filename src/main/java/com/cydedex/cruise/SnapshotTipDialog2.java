/*
 * Shows a small, undimmed notice near the bottom of the screen, with a snapshot image and a
 * message saying where the snapshot was saved. The caller passes in the bitmap and the device.
 * onCreate binds the title, fills it through updateSnapshotText, then sizes and places the window.
 * The message depends on device ownership, on whether StorageConfig.maxSize is positive and on
 * StorageConfig.retryCount being 1, 2 or 3. An owned device with no storage gets a subscribe
 * prompt whose link can be tapped.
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

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.WebLauncher;
import cydedex.storage.StorageConfig;

public class SnapshotTipDialog2 extends Dialog {
    /**
     * Read only by updateSnapshotText; when it is null, the title keeps the layout's text.
     */
    private DeviceItem device;
    /**
     * Kept by reference as passed; when it is null, the image view is left as laid out.
     */
    private Bitmap     thumbnail;
    private TextView   titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_snapshot_tip);

        titleText = findViewById(AppResources.id.mTv_Title);
        // Runs after the title view is bound, because it writes straight into it.
        updateSnapshotText();

        Window window = getWindow();
        // With bottom gravity, params.y places the window 320 pixels above the bottom edge, and
        // dimAmount 0 keeps the screen behind from darkening.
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
     * @param item                设备item
     * @param bt                  截图
     */
    public SnapshotTipDialog2(Context context, DeviceItem item, Bitmap bt) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.thumbnail = bt;
        this.device = item;
    }

    /**
     * 更新 snapshot 等提示文本
     */
    public void updateSnapshotText() {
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
                Logger.logErrorTagged("aaa", " " + " 000");
                // An owned device with maxSize of zero or below gets the subscribe prompt; a
                // positive maxSize chooses the message by retryCount.
                if (StorageConfig.maxSize <= 0) {
                    //自己的设备   未开通云服务
                    Logger.logErrorTagged("aaa", "自己的设备" + "============" + "  未开通云服务" + "============" + "  002" + "" + " " + StorageConfig.retryCount);
                    String text = "Snapshot saved to camera roll. Subscribe the Vault service now, you can save your pictures and videos to the Vault Cloud Storage automatically in the future. <u>Subscribe Now</u>";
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
                            Log.e("aaa", "点击事件被触发a");
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setUnderlineText(false); // This will remove the underline
                        }
                    };


                    SpannableString spannableString = new SpannableString(charSequence);
                    // 设置可点击的部分，"Subscribe Now" 从索引 157 到文本末尾
                    int start = 88 + 69;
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
                        titleText.setText("Snapshot saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleText.setText("Snapshot saved to Camera Roll.");
                    } else if (StorageConfig.retryCount == 3) {
                        titleText.setText("Snapshot saved to Camera Roll and Acme Vault");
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
                        titleText.setText("Snapshot saved to Acme Vault");
                    } else if (StorageConfig.retryCount == 2) {
                        titleText.setText("Snapshot saved to Camera Roll");
                    } else if (StorageConfig.retryCount == 3) {
                        titleText.setText("Snapshot saved to Camera Roll and Acme Vault");
                    }
                } else {
                    //分享的设备  未开通云服务
                    Logger.logErrorTagged("aaa", "分享的设备" + "============" + "  未开通云服务" + "============" + "  002" + "" + " " + StorageConfig.retryCount);
                    // A shared device without storage always reports the camera roll.
                    titleText.setText("Snapshot saved to Camera Roll");
                }
            }
        }


    }
}
