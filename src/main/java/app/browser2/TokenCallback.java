/*
 * Runnable posted after an automatic login; it sends the current login token to the page by
 * calling the given JavaScript callback in the fragment's WebView.
 */
package app.browser2;

import account.LoginManager;

class TokenCallback implements Runnable {
    final BrowserFragment2.JsBridge bridge;
    final String callback;

    TokenCallback(BrowserFragment2.JsBridge bridge, String callback) {
        this.bridge = bridge;
        this.callback = callback;
    }

    @Override
    public void run() {
        String result = "javascript:" + callback + "('" + LoginManager.getToken() + "')";
        bridge.getFragment().webView.loadUrl(result);
    }
}
