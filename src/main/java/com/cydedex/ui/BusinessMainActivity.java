/*
 * Hosts a two-tab screen that swaps fragments in one content container: the home tab shows a
 * WebFragment and the me tab a MeBusinessFragment. initViewsAndEvents sets the layout, enables
 * JavaScript and DOM storage on the activity's own WebView and wires both tabs to onClick. It then
 * places the first WebFragment, passing the launch intent's extras as its arguments when there are
 * any. onClick builds a new fragment on each tap and sets both tabs' selected states by hand. The
 * lifecycle overrides only call their superclass.
 */
package com.cydedex.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.fragment.MeBusinessFragment;
import com.cydedex.ui.fragment.WebFragment;

import app.push.OldPlatformReceiver;
import app.notify.PushReceiver;
import notification.AppBroadcastReceiver;

public class BusinessMainActivity extends BaseActivity implements View.OnClickListener, androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback ,SharedPreferences.OnSharedPreferenceChangeListener {


    private RadioItemView homeTab, meTab;
    private WebView webView;
    private View[] tabViews;
    private int currentTab = -1;
    private ProgressBar progressBar;
    private PushReceiver pushReceiver = null;
    private OldPlatformReceiver oldPlatformReceiver = null;
    private AppBroadcastReceiver appBroadcastReceiver = null;

    private void initView() {
        homeTab = findViewById(R.id.riv_home);
        meTab = (RadioItemView) findViewById(R.id.riv_me);
        progressBar = findViewById(R.id.progressBar1);
        webView = findViewById(R.id.webviewid);
        WebSettings ws = webView.getSettings();

        // JavaScript and DOM storage are turned on here for the activity's own WebView; this class
        // loads no URL into it.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        tabViews = new View[]{homeTab, meTab};
    }

    private void setTabListeners() {
        homeTab.setOnClickListener(this);
        meTab.setOnClickListener(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mainbusiness);
        initView();
        setTabListeners();
        // Home is marked selected and a WebFragment is placed; it gets arguments only when extras
        // exist.
        homeTab.setSelected(true);
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // getString yields null when the key is absent, and the value is written back under
            // the same key, so the fragment's arguments then map url to null.
            String url = extras.getString("url");
            extras.putString("url",url);
            Log.d("jdoe", "here in initview and events busnesins" + url);
            Fragment webFragment = new WebFragment();
            // The whole extras bundle is handed over, so any other launch extras reach the
            // fragment as well.
            webFragment.setArguments(extras);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content1, webFragment);
            transaction.commit();
            Log.d("jdoe", url);
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content1, new WebFragment());
            transaction.commit();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.riv_home) {
            // Each tap, even on the tab already selected, replaces the container with a fresh
            // fragment, so the previous fragment's state is not reused.
            Fragment webFragment = new WebFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content1, webFragment);
            transaction.commit();
            // Both tabs are set in each branch, so exactly one stays selected after any tap.
            homeTab.setSelected(true);
            meTab.setSelected(false);
        } else if (id == R.id.riv_me) {
            Fragment meFragment = new MeBusinessFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.main_activity_content1, meFragment);
            transaction.commit();
            homeTab.setSelected(false);
            meTab.setSelected(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
