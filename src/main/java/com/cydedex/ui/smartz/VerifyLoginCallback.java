/*
 * Login callback used after a code has been activated. On success it stores the code and verify_id
 * into the shared account and sets type 1, so AccountActivationActivity logs in rather than
 * activating again. It then opens that screen and finishes the calling VerifyCodeActivity. A
 * failed login does nothing.
 */
package com.cydedex.ui.smartz;

import register.AccountHolder;

import android.content.Intent;
import android.util.Log;

import com.cydedex.data.AccountData;

import org.json.JSONObject;

import account.LoginManager;

import app.http.ErrorCodes;

class VerifyLoginCallback implements  LoginManager.LoginCallback{
    final VerifyCodeActivity activity;
    final  String code;
    final  String verifyId;
    VerifyLoginCallback( VerifyCodeActivity activity, String code, String verifyId) {
        this.activity = activity;
        this.code = code;
        this.verifyId = verifyId;
    }

    @Override
    public void onLoginResult(int error, JSONObject response) {
        Log.e("aaa","登陆结果   "+response.toString());
        if (ErrorCodes.isSuccess(error)) {
            AccountData data = AccountHolder.account;
            data.verify_code = code;
            data.verify_id = verifyId;
            data.type=1;
            activity.startActivity(new Intent(activity, AccountActivationActivity.class));
            activity.finish();
        }
    }
}
