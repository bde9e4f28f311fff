/*
 * Shows the app name with its version and turns taps on the about rows into navigation. The rate
 * row opens this app's store listing through a market: URI. The terms and privacy rows each open
 * BrowserFragment, with a title and a web address passed in a Bundle. The features row is hidden.
 * initFragment writes into mVersion, which initView assigns, so initView must run first.
 */
package com.cydedex.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.StandardFragment;

public class AboutFragment extends StandardFragment implements View.OnClickListener{

    /**
     * Holds the app name and version string built in initFragment.
     */
    private TextView mVersion = null;   //软件版本
    //跳转到google play 去评价app
    private TextTextItemView mItemRate;
    //新功能介绍
    private TextTextItemView mItemFeatures;
    //服务条款
    private TextTextItemView mItemService;
    //隐私政策
    private TextTextItemView mItemPrivacyPolicy;

    /**
     * Takes no arguments and returns a new instance on every call.
     */
    public static AboutFragment getInstance() {
        return new AboutFragment();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent, and the container argument is not used.
        return inflater.inflate(R.layout.fragment_about, null);
    }


    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        mVersion = view.findViewById(R.id.tv_about_version);
        mItemRate = view.findViewById(R.id.item_rate);
        mItemFeatures = view.findViewById(R.id.item_features);
        mItemService = view.findViewById(R.id.item_service);
        mItemPrivacyPolicy = view.findViewById(R.id.item_privacy_policy);

        // Hidden, so it cannot be tapped, although initListener below still gives it the shared
        // listener.
        mItemFeatures.setVisibility(View.GONE);

        initListener();
    }

    private void initListener(){
        mItemRate.setOnClickListener(this);
        mItemFeatures.setOnClickListener(this);
        mItemService.setOnClickListener(this);
        mItemPrivacyPolicy.setOnClickListener(this);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        setTitle(R.string.txt_more_about);
        // The trailing space separates name and version; for example, name "App" and version "1.2"
        // display as "App 1.2".
        String appName = getResources().getString(R.string.app_name) + " ";
        String version = CydedexApp.getVersionName();
        mVersion.setText(appName + version);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_rate:
                goToRate();
                break;
            case R.id.item_service:
                Bundle bundleService = new Bundle();
                // The page title and address go to BrowserFragment under the keys load_title and
                // load_url.
                bundleService.putString("load_title", getString(R.string.about_service));
                bundleService.putString("load_url", "http://www.vendor.example/terms-of-use/");
                startFragment(BrowserFragment.class, bundleService);
                break;
            case R.id.item_privacy_policy:
                Bundle bundlePolicy = new Bundle();
                bundlePolicy.putString("load_title", getString(R.string.about_privacy_policy));
                bundlePolicy.putString("load_url", "http://www.vendor.example/privacy-policy/");
                startFragment(BrowserFragment.class, bundlePolicy);
                break;
        }
    }

    private void goToRate(){
        // Uses a market: URI built from this app's own package name, so the listing shown is
        // always this app's.
        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Launches the viewer in a new task rather than in the current activity stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If no installed app handles market: URIs, ActivityNotFoundException is caught and only
        // printed, so the tap has no visible effect.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
