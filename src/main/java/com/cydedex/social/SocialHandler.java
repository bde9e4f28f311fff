/*
 * Base for the social classes: it binds a ShareSDK Platform for Facebook or Google+ and funnels
 * SDK callbacks through this Handler, so subclasses handle them in onCallback on the handler's
 * looper. Each callback becomes one message whose arg1 is the callback type, arg2 the action and
 * obj the payload.
 */
package com.cydedex.social;

import android.os.Handler;
import android.os.Message;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.google.GooglePlus;

import com.cydedex.CydedexApp;

import java.util.HashMap;

public abstract class SocialHandler extends Handler implements PlatformActionListener {

	/** 关联的社交类型 */
	protected final SocialPlatform mType;
	/** 关联的平台 */
	protected final Platform mPlatform;
	/** 处理结果发送成功的类型 */
	protected static final int CALLBACK_TYPE_OK = 0;
	/** 处理结果发送失败类型 */
	protected static final int CALLBACK_TYPE_ERROR = 1;
	/** 处理结果发送取消类型 */
	protected static final int CALLBACK_TYPE_CANCEL = 2;
	/** 自定义的事件类型 */
	protected static final int CALLBACK_TYPE_CUSTOM = 3;
	/** 处理消息的类型 */
	private static final int HANDLER_CALLBACK_MSG = 255;

	public SocialHandler(SocialPlatform type) {
		// The SDK is initialised before getPlatform is used; the implicit Handler constructor
		// binds to the creating thread's Looper, so instances must be built on a thread that has
		// one.
		ShareSDK.initSDK(CydedexApp.getAppContext());

		mType = type;
		switch (mType) {
		case FACEBOOK:
			mPlatform = ShareSDK.getPlatform(Facebook.NAME);
			break;
		case GOOGLEPLUS:
			mPlatform = ShareSDK.getPlatform(GooglePlus.NAME);
			break;
		default:
			// Any other platform, such as MESAHRE, cannot be constructed.
			throw new IllegalArgumentException("SocialPlatform:" + type + " isn't supported.");
		}
	}

	public Platform getPlatform() {
		return mPlatform;
	}

	public SocialPlatform getSocialType() {
		return mType;
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		sendToUIThread(CALLBACK_TYPE_OK, action, res);
	}

	@Override
	public void onError(Platform plat, int action, Throwable excep) {
		sendToUIThread(CALLBACK_TYPE_ERROR, action, excep);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		sendToUIThread(CALLBACK_TYPE_CANCEL, action, null);
	}

	protected void sendToUIThread(int type, int action, Object data) {
		// obtainMessage takes a pooled Message targeted at this handler, so handleMessage runs on
		// its looper no matter which thread called.
		Message msg = obtainMessage(HANDLER_CALLBACK_MSG);
		msg.arg1 = type;
		msg.arg2 = action;
		msg.obj = data;
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		// Messages with any other what value are ignored.
		switch (msg.what) {
		case HANDLER_CALLBACK_MSG:
			onCallback(msg.arg1, msg.arg2, msg.obj);
			break;
		}
	}

	protected abstract void onCallback(int type, int action, Object res);
}
