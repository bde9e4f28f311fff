/*
 * Hosts a WebView that loads the URL from the hosting activity's "url" intent extra, with
 * JavaScript and DOM storage enabled. onCreateView inflates the layout and starts the load, and
 * setupWebView finds the progress bar and sets the title "Revenue". When the extra is missing, the
 * WebView stays blank. The click and shared-preference callbacks are empty.
 */
package com.cydedex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;

public class WebFragment extends BaseFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Public so other code can reach the page, for example to navigate it.
     */
    public WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void setupWebView()
    {
        progressBar = findViewById(AppResources.id.progressBar1);
        setTitle("Revenue");
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        View view = inflater.inflate(AppResources.layout.fragment_web_mroms, container, false);
        webView = view.findViewById(AppResources.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The URL comes from the activity's intent rather than from getArguments(), so it must be
        // on the launching Intent under the key "url".
        String url = getActivity().getIntent().getStringExtra("url");

        if(url != null)
        {
            Log.d("jdoe" , "url is in webmroms  " + url);
            webView.loadUrl(url.toString());
        }

        return view;
    }

    @Override
    public void onClick(View v)
    {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {

    }
}
