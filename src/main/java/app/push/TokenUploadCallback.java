/*
 * Ends the unbind started by TokenCompleteListener by sending the user to the start screen,
 * whatever result code the request returns.
 */
package app.push;

import org.json.JSONObject;

import app.http.HttpRequestManager;

class TokenUploadCallback implements HttpRequestManager.OnHttpResultListener {
    final TokenCompleteListener listener;

    TokenUploadCallback(TokenCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void onHttpResult(int resultCode, JSONObject data) {
        listener.receiver.navigateToStart(listener.context);
    }
}
