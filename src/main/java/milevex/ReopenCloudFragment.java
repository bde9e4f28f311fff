/*
 * Shows a reopen-cloud screen for one device, with a localized description, a "Learn more" link
 * and a submit button. On the primary brand, onCreateContentView starts fetchStatus, which stores
 * the LoginManager code in status and relabels the button when the code is 1. onClick uses that
 * stored code: 1 opens the order list and closes the fragment, and any other value opens the
 * prefixed device URL. onInitViews builds the subtitle text from language and brand and greys the
 * button for unowned devices.
 */
package milevex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppResources;
import com.cydedex.BrandConfig;
import com.cydedex.CydedexApp;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;

import account.LoginManager;

import app.http.UrlConfig;

public class ReopenCloudFragment extends BaseFragment implements View.OnClickListener{

    private DeviceItem device;
    private LoadingBtn button;

    private TextView subtitleView;

    /**
     * Filled in onInitViews from the language code and brand; it is the plain text that the link
     * is appended after.
     */
    private String descriptionText;
    private String  linkText;

    public static ReopenCloudFragment newInstance(DeviceItem device) {
        ReopenCloudFragment fragment = new ReopenCloudFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", device);
        fragment.setArguments(args);
        return fragment;
    }

    // cloud status code reported by LoginManager, -1 until known
    int status = -1;
    /**
     * Stores the reported code, so a click before the callback arrives still sees -1 and takes the
     * prefixed-URL route.
     */
    public void fetchStatus(){
        LoginManager.requestCloudStatus((code)->{
            status = code;
            if(status==1) {
                button.setText("Enable Cloud Service");
            }
        });
    }

    @Override
    protected void onInitData(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        if(device.isOwned()){
            // Code 1 opens the order list in WebActivity, then closes this fragment so returning
            // does not show the reopen screen again.
            if(status==1) {
                Intent intent = new Intent(getContext(), WebActivity.class);
                intent.putExtra("extra_fragment", BrowserFragment.class);
                intent.putExtra("load_url", UrlConfig.orderListUrl());
                getContext().startActivity(intent);
                closeFragment();
            } else {
                WebLauncher.openPrefixedUrl(context,device.physical_id);
            }
        }else{
            Toast.makeText(getContext(), AppResources.string.txt_cloud_lead_open_permission,Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onInitViews() {
        String language = CydedexApp.getLanguageCode();
        // A Chinese locale gets Chinese text for every brand, but the import-brand check below
        // still replaces it with English.
        if("zh".equals(language)) {
            descriptionText = "开通订阅服务,你可以随时查看你的云存储视频.";
            linkText = "了解更多";
        }else {
            if(BrandConfig.isPrimaryBrand()) {
                descriptionText = "With Fabrikam cloud service, you can get continuous\n cloud recording and access your footage\n from anywhere.";
            } else {
                descriptionText = "With Contoso cloud service, you can get continuous\n cloud recording and access your footage\n from anywhere.";
            }
            linkText = "Learn more";
        }

        // The import brand overrides the language choice, for example zh plus import brand gives
        // the English Tailspin text. Its "Learn more" is appended as plain text without a
        // ClickableSpan.
        if(BrandConfig.isImportBrand()){
            descriptionText = "With Tailspin Cloud Plan, get continuous\n cloud recording and access your footage from\n anywhere.";
            linkText = "Learn more";
            subtitleView.setText("With Tailspin Cloud Plan, get continuous\n" +
                    " cloud recording and access your footage from\n anywhere.");
            subtitleView.append(linkText);
        } else {
            subtitleView.setText(descriptionText);

            // The span covers the whole link text, from 0 to linkText.length(), and opens the
            // alternate cloud-service page when tapped.
            SpannableString clickableString = new SpannableString(linkText);
            clickableString.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            WebLauncher.openCloudServiceAlt(context);
                        }

                        @Override
                        public void updateDrawState(TextPaint textPaint) {
                            super.updateDrawState(textPaint);
                            // Draws the link in the accent colour with an underline instead of the
                            // default link colour.
                            textPaint.setColor(getResources().getColor(AppResources.color.color_accent));
                            textPaint.setUnderlineText(true);
                        }
                    }, 0, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A transparent highlight stops the TextView painting a tap background over the link.
            subtitleView.setHighlightColor(Color.TRANSPARENT);
            subtitleView.append(clickableString);
            // LinkMovementMethod is what passes touch events to the ClickableSpan; without it the
            // link would not respond.
            subtitleView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The button is greyed but keeps its listener, so unowned devices still reach the
        // permission toast.
        if(!device.isOwned()){
            button.setBackgroundResource(AppResources.drawable.adddev_btn_disable);
            button.setTextColor(getResources().getColor(AppResources.color.text_color_gray));
        }
        button.setOnClickListener(this);

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        device = (DeviceItem) serializeFromArguments("device_item");

        View view = inflater.inflate(AppResources.layout.fragment_reopen_cloud,null);
        subtitleView = view.findViewById(AppResources.id.mTv_http);
        button = view.findViewById(AppResources.id.mBt_submit);

        // Only the primary brand queries the status, so on other brands status stays -1 and clicks
        // always open the prefixed URL.
        if(BrandConfig.isPrimaryBrand()) {
            fetchStatus();
        }

        return view;
    }
}
