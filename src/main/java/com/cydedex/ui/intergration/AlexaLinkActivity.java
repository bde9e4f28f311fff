/*
 * Shows whether the Alexa account is linked and lets the user link or unlink it. Each onResume
 * asks the server for the link status. The status callback sets the shared flags and redraws the
 * view. The button reads those flags to choose between unlinking and opening a link URL, and it
 * does nothing until a status reply has been handled successfully.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONObject;

import alexa.AlexaApp;
import app.callback2.CallbackRegistry;
import app.http.ErrorCodes;

public class AlexaLinkActivity extends BaseActivity2 {
    /**
     * Only a LINKED status or a successful unlink changes this flag. A status reply that is not
     * LINKED leaves the old value in place.
     */
    private boolean linked = false;
    private LoadingBtn linkButton;
    /**
     * Becomes true only inside updateLinkUi. Until then, button clicks are ignored.
     */
    private boolean uiReady = false;

    public void initView(){
        linkButton = findViewById(AppResources.id.btn_link);

    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // setupClickListener finds the button by id itself, but linkButton must be assigned before
        // the status reply calls updateLinkUi.
        setContentView(AppResources.layout.activity_alexa);

        setTitle("Alexa");

        setupClickListener();
        initView();
    }

    public void queryLinkStatus(){
        // Reads data.accountLink.status from the reply. A missing key throws, which the catch
        // below handles.
        CallbackRegistry.getInstance().requestAlexaStatus((code, object) -> {
            try{
                JSONObject data = object.getJSONObject("data");
                JSONObject accountLink = data.getJSONObject("accountLink");
                String status = accountLink.getString("status");
                if (status.contentEquals("LINKED")){
                    linked = true;
                }
            }
            catch (Exception e) {
                Log.e("AlexaLinkActivity", "Failed to parse link status", e);
                // If parsing fails, the view is left as it was and the button stays inactive until
                // a later resume gets a reply that parses.
                uiReady = false;
                return;
            }

            updateLinkUi();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        queryLinkStatus();
    }

    public void updateLinkUi(){

        uiReady = true;

        // Switches between the linked and unlinked views and sets the button label to match.
        if (linked){
            findViewById(AppResources.id.mView_unlink).setVisibility(View.GONE);
            findViewById(AppResources.id.mView_linked).setVisibility(View.VISIBLE);
            linkButton.setText(getResources().getString(AppResources.string.txt_interation_alexa_unlink));
        }
        else{
            findViewById(AppResources.id.mView_unlink).setVisibility(View.VISIBLE);
            findViewById(AppResources.id.mView_linked).setVisibility(View.GONE);

            linkButton.setText(getResources().getString(AppResources.string.txt_interation_alexa_link));
        }
    }

    public void setupClickListener(){

        findViewById(AppResources.id.btn_link).setOnClickListener(v -> {

            if (!uiReady) return;

            if (linked){

                // The flag and the view change only when the server reports success. On failure,
                // nothing changes.
                CallbackRegistry.getInstance().unlinkAlexaAccount((i, o) -> {
                    if (ErrorCodes.isSuccess(i)){
                        linked = false;
                        updateLinkUi();
                    }
                });
            }
            else{
                // The URL source depends on whether the Alexa app is installed. Both paths open
                // the URL they get back with ACTION_VIEW.
                if (AlexaApp.isInstalled(this)){
                    CallbackRegistry.getInstance().requestUrl(url -> {
                        Log.e("aaa","已安装   "+url);
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent( Intent.ACTION_VIEW, uri);
                        // NEW_TASK starts the viewer in its own task.
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    });

                }else{
                    CallbackRegistry.getInstance().requestFallbackUrl(url -> {
                        Log.e("aaa","未安装   "+url);
                        Uri uri = Uri.parse(url);
                        Intent it = new Intent( Intent.ACTION_VIEW, uri);
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(it);
                    });
                }
            }
        });
    }

}
