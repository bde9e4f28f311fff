/*
 * Shows a bottom-anchored banner dialog that leaves the screen behind it undimmed, with the text
 * of the main bottom ad from PopInfo, and opens that ad's link when tapped. The ad is read when
 * the dialog object is created, so its content and link stay fixed for that instance.
 */
package app.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.util2.DisplayUtil;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.data.PopInfo;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;

public class SubscribeTipDialog extends Dialog {

    PopInfo.MainBotad mainBotad = PopInfo.getMainBotad();

    public SubscribeTipDialog(Context context) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.layout.dialog_tip_subscrib);

        TextView titleText = findViewById(AppResources.id.mTv_Title);
        titleText.setText(mainBotad.content);
        Window window = getWindow();
        // Bottom gravity makes y an offset upward from the bottom edge, raising the full-width
        // banner 58 dp above the screen bottom.
        window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wl.x = 0;
        wl.y = DisplayUtil.dpToPx(getContext(), 58);
        // A dim amount of zero keeps the content behind the dialog at full brightness.
        wl.dimAmount = 0f;
        window.setAttributes(wl);

        findViewById(AppResources.id.mRl_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dedicated opener is used only on brands with Play billing and only when the
                // link is exactly the store payment-methods address. Every other tap loads the
                // link in the in-app browser screen with an empty title and closes the dialog.
                if (BrandConfig.usesPlayBilling() && !TextUtils.isEmpty(mainBotad.link) && mainBotad.link.contentEquals("https://play.google.com/store/paymentmethods")) {
                    WebLauncher.openPaymentMethods(getContext());
                } else {
                    Intent intent = new Intent(getContext(), StandardActivity.class);
                    intent.putExtra("extra_fragment", BrowserFragment.class);
                    intent.putExtra("load_title", "");
                    intent.putExtra("load_url", mainBotad.link);
                    getContext().startActivity(intent);
                    dismiss();
                }
            }
        });
    }
}
