/*
 * Extracts a code and a state from the link that started this screen and sends them to
 * linkAlexaAccount. The result is only logged, and the done button closes the screen.
 */
package com.cydedex.ui.intergration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity2;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.HttpRequestManager;

public class AuthZuomiActivity extends BaseActivity2 {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_alexa_auth);
        setTitle("Alexa");

        Intent intent = getIntent();
        // If the intent has no data, the method returns before the done button gets its listener.
        if (intent.getData() == null) return;
        String appLinkData = intent.getData().toString();
        Log.e("aaa","appLinkData received");

        String[] parts = appLinkData.split("code=");
        // A link without "code=" turns into an empty string, so the split has one element.
        String codeAndState = parts.length > 1 ? parts[1] : "";
        String[] codeParts = codeAndState.split("&state=");
        String code = codeParts[0];
        // For "...code=abc&state=xyz", the state is "xyz". When nothing follows "&state=", the
        // state is null, because split drops trailing empty strings.
        String state = codeParts.length > 1 ? codeParts[1] : null;
        // A missing state is only logged, and no link call is made.
        if (state == null) {
            Log.e("aaa","appLinkData missing code or state");
        } else
        DeviceApi.linkAlexaAccount(code, state, new HttpRequestManager.OnHttpResultListener() {

            @Override
            public void onHttpResult(final int resultCode, JSONObject object) {
                Log.e("aaa","绑定结果   "+object.toString());
            }
        });

        findViewById(AppResources.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
