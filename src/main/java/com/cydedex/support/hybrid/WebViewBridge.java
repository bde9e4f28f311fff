/*
 * Exposes app functions to JavaScript running in a WebView, through @JavascriptInterface methods.
 * These cover payment, login token lookup, notification alerts, opening URIs, navigation by
 * event-type string, launching players, and a generic action hook. Context, WebView, current URL
 * and a source object are fixed at construction. tokenid rewrites mUrl and reloads it, and
 * notifyBrowser reads the WebView's live URL as its tap target. Subclasses must supply close and
 * both do_payment overloads, and may override webAction. Tab events in jump cast the context to
 * MainActivity, so those types need the bridge built with that activity.
 */
package com.cydedex.support.hybrid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.NotificationCompat;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.PublicDeviceItem;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.discovery.DiscoveryPlayActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebLauncher;

import alarm2.AlarmPlayFragment;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import account.LoginManager;

import app.http.UrlConfig;

import app.prefs.UserPrefs;

import app.util2.AppUtils;

public abstract class WebViewBridge
{
	/**
	 * Event-type strings understood by jump, which compares them case-insensitively. Most branches
	 * there use string literals, so changing a value here only affects the branches that use the
	 * constant: OTHER_SCORE, DEVICE_SELECT and DEAL.
	 */
	public static final String EVENT_TYPE_HOME = "main_tab_page-home";
	public static final String EVENT_TYPE_EVENTS = "main_tab_page-event";
	public static final String EVENT_TYPE_DISCOVERY = "main_tab_page-discovery";
	public static final String EVENT_TYPE_ME = "main_tab_page-me";

	public static final String EVENT_TYPE_HOME_ACTION_CLOUD_SERVICE = "home_action-cloud_service";
	public static final String EVENT_TYPE_HOME_ACTION_SHOP = "home_action-shop";
	public static final String EVENT_TYPE_HOME_ACTION_ACTIVITY = "home_action-activity";
	public static final String EVENT_TYPE_HOME_ACTION_COUPON = "home_action-coupon";
	public static final String EVENT_TYPE_HOME_ACTION_HELP_FEEDBACK = "home_action-help_feedback";

	public static final String EVENT_TYPE_HOME_ACTION_OTHER_SCORE = "other-score";
	public static final String EVENT_TYPE_ACTION_DEVICE_SELECT = "action-devices_select";

	public static final String EVENT_TYPE_ACTION_DEAL = "action-deal";

	private WebView mWebView;
	private Context mContext;
	private String mUrl;
	/**
	 * Read only by playVideo, which acts only when this is a BrowserFragment.
	 */
	private Object mSrc;

	public WebViewBridge(Context context, WebView webView, String url, Object src)
	{
		mContext = context;
		mWebView = webView;
		mUrl = url;
		mSrc = src;
	}

	@JavascriptInterface
	public abstract void close();

	/**
	 * Both payment overloads forward unchanged to the abstract do_payment, so all payment work is
	 * in the subclass.
	 */
	@JavascriptInterface
	public void payment(String token, String subscribeId, String totalAmount, String modelNumber,
			String errorUrl, int subscribing, String currency, String merchantId, String type)
	{
		do_payment(token, subscribeId, totalAmount, modelNumber, errorUrl, subscribing, currency, merchantId, type);
	}

	@JavascriptInterface
	public void payment(String json)
	{
		do_payment(json);
	}

	/**
	 * Posts the page alert with no message or picture and without vibration.
	 */
	@JavascriptInterface
	public void tone()
	{
		tone(null, false, null);
	}

	/**
	 * The token is returned right after autoLogin is called, so the page receives whatever token
	 * LoginManager holds at that moment, not necessarily the one the login produces. With login
	 * false, nothing else happens.
	 */
	@JavascriptInterface
	public String tokenid(boolean login, String callback)
	{
		if (login) {
			LoginManager.autoLogin(new LoginManager.LoginCallback() {
				@Override
				public void onLoginResult(int result, JSONObject obj) {
					// The login result is ignored. The page's current URL has its tokenid
					// parameter replaced, e.g. "...?tokenid=ab12&x=1" becomes
					// "...?token=<token>&x=1". \w{2,} needs at least two word characters to match.
					String before = mWebView.getUrl();
					// Token values are masked with *** so they never reach the log.
					Logger.logError(" mWebView.getUrl() before=" +  String.valueOf(before).replaceAll("tokenid=\\w+", "tokenid=***"));
					String tokenId = LoginManager.getToken();
					Logger.logError(" mWebView.getUrl() tokenId=" + (tokenId != null ? "***" : null));
					if (tokenId != null) {
						mUrl = before.replaceAll("tokenid=\\w{2,}", "token="+tokenId);
					} else {
						mUrl = before.replaceAll("tokenid=\\w{2,}", "token=0{2,}");
					}
					Logger.logError(" mWebView.getUrl() after=" +  mUrl.replaceAll("token=\\w+", "token=***"));
					// Reloads the rewritten URL and also posts it to the player with event code
					// 419.
					mWebView.loadUrl(mUrl);
					NavigationHelper.openPlayer(new EventMessage(419, mUrl));
				}
			});
			return LoginManager.getToken();
		} else {
			return LoginManager.getToken();
		}
	}

	@JavascriptInterface
	public void tone(final String message, final boolean shock, final String picpath)
	{
		try {
			// JavaScript interface calls arrive on a background bridge thread. post moves the
			// notification work onto the WebView's UI thread, and both catches keep a failure from
			// reaching the page.
			mWebView.post(new Runnable()	{
				@Override
				public void run() {
					try {
						notifyBrowser(message, shock, picpath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void open(String path)
	{
		// A null or empty path is ignored. Otherwise any app able to VIEW the parsed URI is
		// started, and an ActivityNotFoundException is not caught here.
		if (!TextUtils.isEmpty(path)) {
			Intent i= new Intent();
			i.setAction("android.intent.action.VIEW"); //"android.intent.action.VIEW"打开各种类型
			i.setData(Uri.parse(path));			//设置打开的内容uri
			mContext.startActivity(i);
		}
	}

	@JavascriptInterface
	public void jump(String type, String path){
		Logger.logDebugTagged("webdev", "---2---eventType---:"+type+" url:"+path);
		// A non-empty path is prefixed with "&" so targets can append it as extra query
		// parameters. For example, "a=1" becomes "&a=1", and an empty path adds nothing.
		String url = "";
		if(!TextUtils.isEmpty(path)){
			url = "&"+path;
		}
		if(!TextUtils.isEmpty(type)){
			// The home type does nothing, and neither does any type not listed below.
			if(!type.equalsIgnoreCase("main_tab_page-home")){
				// Tab types cast mContext to MainActivity, which throws ClassCastException if the
				// bridge was built with another context.
				if(type.equalsIgnoreCase("main_tab_page-event")){
					((MainActivity)mContext).selectTab(1);
				}else if(type.equalsIgnoreCase("main_tab_page-discovery")){
					((MainActivity)mContext).selectTab(2);
				}else if(type.equalsIgnoreCase("main_tab_page-me")){
					((MainActivity)mContext).selectTab(MainActivity.meTabIndex);
				}else if(type.equalsIgnoreCase("home_action-cloud_service")){
					WebLauncher.openCloudServiceByRegion(mContext, url);
				}else if(type.equalsIgnoreCase("home_action-shop")) {
					WebLauncher.openShop(mContext, url);
				}else if(type.equalsIgnoreCase("home_action-activity")) {
					// Clears the key_new_activity user flag before opening, as the deal type does
					// too.
					UserPrefs.putUserBoolean("key_new_activity", false);
					WebLauncher.openUrl(mContext, url);
				}else if(type.equalsIgnoreCase("home_action-coupon")) {
					WebLauncher.openVouchersWithPath(mContext, url);
				}else if(type.equalsIgnoreCase("home_action-help_feedback")) {
					WebLauncher.openHelpWithPath(mContext, url);
				}else if(type.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)) {
					// Opens this app's own store listing. FLAG_ACTIVITY_NEW_TASK allows the start
					// from a non-activity context.
					Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}else if(type.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)) {
					// The "&"-prefixed path is appended to the checkout URL.
					WebLauncher.openUrl(mContext, UrlConfig.checkoutUrl()+url);
				}else if(type.equalsIgnoreCase("action-other_page_inside")) {
					// Only this type uses the raw path, without the "&" prefix, as the whole
					// target URL. The one-argument jump has no such branch.
					WebLauncher.openUrl(mContext, path);
				}else if(type.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)) {
					UserPrefs.putUserBoolean("key_new_activity", false);
					WebLauncher.openActivitiesWithPath(mContext, url);
				}
			}
		}
	}

	/**
	 * The same routing without a path, so each target opens at its default page. Unlisted types
	 * starting with "http" (which includes "https") are opened as cloud-service URLs, a fallback
	 * the two-argument version lacks.
	 */
	@JavascriptInterface
	public void jump(String type){
		Logger.logDebugTagged("webdev", "---1---eventType---:"+type);
		if(!TextUtils.isEmpty(type)){
			if(!type.equalsIgnoreCase("main_tab_page-home")){
				if(type.equalsIgnoreCase("main_tab_page-event")){
					((MainActivity)mContext).selectTab(1);
				}else if(type.equalsIgnoreCase("main_tab_page-discovery")){
					((MainActivity)mContext).selectTab(2);
				}else if(type.equalsIgnoreCase("main_tab_page-me")){
					((MainActivity)mContext).selectTab(MainActivity.meTabIndex);
				}else if(type.equalsIgnoreCase("home_action-cloud_service")){
					WebLauncher.openCloudDashboard(mContext,"");
				}else if(type.equalsIgnoreCase("home_action-shop")) {
					WebLauncher.openShopHome(mContext);
				}else if(type.equalsIgnoreCase("home_action-activity")) {
					UserPrefs.putUserBoolean("key_new_activity", false);
					WebLauncher.openActivities(mContext);
				}else if(type.equalsIgnoreCase("home_action-coupon")) {
					WebLauncher.openVouchers(mContext);
				}else if(type.equalsIgnoreCase("home_action-help_feedback")) {
					WebLauncher.openHelpAndSupport(mContext);
				}else if(type.equalsIgnoreCase(EVENT_TYPE_HOME_ACTION_OTHER_SCORE)) {
					Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}else if(type.equalsIgnoreCase(EVENT_TYPE_ACTION_DEVICE_SELECT)) {
					WebLauncher.openUrl(mContext, UrlConfig.checkoutUrl());
				}else if(type.equalsIgnoreCase(EVENT_TYPE_ACTION_DEAL)) {
					UserPrefs.putUserBoolean("key_new_activity", false);
					WebLauncher.openActivities(mContext);
				}else{
					if (type.startsWith("http")) {
						WebLauncher.openCloudService(mContext, type);
					}
				}
			}
		}
	}


	/**
	 * Forwards to webAction, which does nothing unless a subclass overrides it.
	 */
	@JavascriptInterface
	public void apptodo(String action, String params, String extra) {
		webAction(action, params, extra);
	}

	// Does nothing by default; subclasses may override to handle web actions.
	public void webAction(String action, String params, String extra) {
	}

	/**
	 * Types are compared case-sensitively here, unlike in jump, and a null type throws
	 * NullPointerException. The video and audio types expect params as JSON with a "url" key; bad
	 * JSON or a missing key is caught and printed. Unknown types are ignored.
	 */
	@JavascriptInterface
	public void player(String type, String params)
	{
		if (type.equals("public")) {
			try {
				playDeviceItem(params);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type.equals("video")) {
			try {
				playVideo((new JSONObject(params)).getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (type.equals("audio")) {
			try {
				notifyAudio((new JSONObject(params)).getString("url"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows the URL in a toast and wraps it in an AlarmItem with only video_url set. Playback
	 * starts only when the source is a BrowserFragment.
	 */
	private void playVideo(String url) {
		AppUtils.showShortToast("play video url=" + url);

		AlarmItem item = new AlarmItem();
		item.video_url = url;

		if (mSrc != null && mSrc instanceof BrowserFragment) {
			BrowserFragment bf = (BrowserFragment) mSrc;
			bf.startFragment(AlarmPlayFragment.newInstance(item));
		}
	}

	/**
	 * Used as both the PendingIntent request code and the notification id by notifyAudio and
	 * notifyBrowser. Each new alert therefore replaces the previous one, and FLAG_UPDATE_CURRENT
	 * refreshes the intent extras.
	 */
	private static final int NOTIFY_RING = 100;
	private void notifyAudio(String url) {
		AppUtils.showShortToast("play audio url=" + url);

		AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		// The toast still shows, but nothing is posted when the ringer is in silent or vibrate
		// mode.
		if(audioMgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;

		final Intent ringIntent = new Intent(mContext, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFY_RING, ringIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext);
		nBuilder.setSmallIcon(R.drawable.ic_statusbar).setTicker(mContext.getString(R.string.txt_livechat_enter_content_here)).setContentTitle(mContext.getString(R.string.app_name));
		nBuilder.setContentIntent(contentIntent);

		// The given URL becomes the notification sound, so the audio plays through the
		// notification itself rather than through a player.
		nBuilder.setSound(Uri.parse(url));

		Notification notification = nBuilder.build();
		// Auto-cancel removes the notification once it is tapped, which opens MainActivity.
		notification.flags |=  Notification.FLAG_AUTO_CANCEL;
		NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(NOTIFY_RING, notification);
	}

	/**
	 * JSON errors are caught here. Other exceptions from building the item or starting the
	 * activity are caught by player.
	 */
	private void playDeviceItem(final String jsonStr)
	{
		try
		{
			JSONObject jObj = new JSONObject(jsonStr);
			PublicDeviceItem item = PublicDeviceItem.createFromJson(jObj);
			startPlayActivity(item);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public abstract void do_payment(String token, String subscribeId, String totalAmount, String modelNumber, String errorUrl, int subscribing, String currency, String merchantId, String type);

	public abstract void do_payment(String json);

	/**
	 * Public, so subclasses can change how a device item is launched. The item travels as the
	 * "extra_device_item_discovery" extra.
	 */
	public void startPlayActivity(PublicDeviceItem deviceItem) {
		Intent intent = new Intent(mContext, DiscoveryPlayActivity.class);
		intent.putExtra("extra_device_item_discovery", deviceItem);
		mContext.startActivity(intent);
	}

	private void notifyBrowser(final String message, boolean shock, final String picpath) {
		AudioManager audioMgr = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		if(audioMgr.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;

		// Tapping the alert reopens the page the WebView shows at this moment, in a
		// BrowserFragment inside StandardActivity with business_type 1.
		Intent ringIntent = new Intent(mContext, StandardActivity.class);
		ringIntent.putExtra("extra_fragment", BrowserFragment.class);
		ringIntent.putExtra("load_title", "");
		ringIntent.putExtra("business_type", 1);
		ringIntent.putExtra("load_url", mWebView.getUrl());

		PendingIntent contentIntent = PendingIntent.getActivity(mContext, NOTIFY_RING, ringIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext);
		nBuilder.setSmallIcon(R.drawable.ic_statusbar).setTicker(mContext.getString(R.string.txt_livechat_enter_content_here)).setDefaults(Notification.DEFAULT_SOUND).setContentTitle(mContext.getString(R.string.app_name));
		nBuilder.setContentIntent(contentIntent);

		Notification notification = nBuilder.build();
		notification.flags |=  Notification.FLAG_AUTO_CANCEL;
		// shock adds the default vibration on top of the default sound.
		if(shock) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		final NotificationManager mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.notify(NOTIFY_RING, notification);

		// Cancels after 1 * 1000 ms, so the alert is only a brief sound or vibration. Because the
		// id is shared, this also removes an audio notification posted within that second.
		mWebView.postDelayed(new Runnable()	{
			@Override
			public void run() {
				mNotifyManager.cancel(NOTIFY_RING);
			}
		}, 1 * 1000);
	}
}
