/*
 * Keeps one manager per logged-in user and sends device-list requests through DeviceRequest,
 * adapting its callbacks to the listener interfaces declared here. A refresh pages through the
 * public device list 50 entries at a time and gathers every page into one list before reporting.
 * Discovery and device-operation calls pass their results straight on. Observers live in a
 * synchronized set and are notified from a copy of it.
 */
package com.cydedex.manager;

import android.text.TextUtils;
import android.util.Pair;

import com.cydedex.data.ClassifyItemBean;
import com.cydedex.data.PublicDeviceItem;
import com.cydedex.net.NetUtil;
import com.cydedex.request.DeviceRequest;
import com.cydedex.request.HttpResult;
import com.cydedex.support.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class PublicDeviceMgr extends HttpResult
{
	public static final int DEF_LOAD_COUNTS = 50;

	/**
	 * Pairs the user id with that user's manager. When the current user id differs, a new manager
	 * replaces it, so observers registered for one user are not kept for the next.
	 */
	protected static Pair<String, PublicDeviceMgr> gCurrInstance = null;
	
	/**
	 * 发现设备列表变化通知
	 */
	public interface OnPublicDeviceChangedObserver{
		public void onChanged(String session, int count, PublicDeviceItem item);
	}
	
	public interface OnGetPublicDevicesListener{
		public void onResult(List<PublicDeviceItem> dvs);
	}
	/**
	 * 加载附近设备回调
	 *
	 */
	public interface OnGetDiscoveryDeviceListener{
		public void onResult(int code,boolean isBindState,TreeMap<Integer, ClassifyItemBean> map);
	}
	/**
	 * 附近设备操作回调
	 *
	 */
	public interface OnDeviceOperateResultListner{
		public void onResult(int opetateType,int code);
	}
	
	private PublicDeviceMgr(){
	}
	
	/**
	 * Returns null when no user id is available.
	 */
	public static PublicDeviceMgr getCurrInstance(){
		PublicDeviceMgr publicMgr = null;
		String userId = UserManager.userId();
		if(TextUtils.isEmpty(userId)){
			return null;
		}
		if(gCurrInstance == null || !userId.equals(gCurrInstance.first)){
			gCurrInstance = new Pair<String, PublicDeviceMgr>(userId, new PublicDeviceMgr());
		}
		
		publicMgr = gCurrInstance.second;
		return publicMgr;
	}
	
	private Set<OnPublicDeviceChangedObserver> mObservers = new HashSet<OnPublicDeviceChangedObserver>();
	public void addObserver(OnPublicDeviceChangedObserver observer){
		synchronized (mObservers) {
			mObservers.add(observer);
		}
	}
	public void removeObserver(OnPublicDeviceChangedObserver observer){
		synchronized (mObservers) {
			mObservers.remove(observer);
		}
	}
	public void clearObserver(){
		synchronized (mObservers) {
			mObservers.clear();
		}
	}
	
	/**
	 * 获取发现设备列表
	 * @param startIndex	起始位置
	 * @param count			获取数量
	 * @param orderBy		排序方式
	 * @param replace		true传1，false传0
	 * @param listener		结果回调
	 * @return				请求是否已发出
	 */
	public boolean getDiscoveryDevices(int startIndex, int count , int orderBy , boolean replace,OnGetDiscoveryDeviceListener listener) {
		return DeviceRequest.getDiscoveryDeviceList(startIndex, count, orderBy ,replace?1:0 ,new OnGetDiscoveryDeviceObserver(listener));
	}
	
	/**
	 * 附近设备操作
	 * @param operateType	操作类型
	 * @param physicalId	设备物理标识
	 * @return				请求是否已发出
	 */
	public boolean postDeviceOpetate(int operateType,String physicalId,OnDeviceOperateResultListner listner){
		return DeviceRequest.discoveryDeviceOpetate(operateType,physicalId,new OnDeviceOperateObserver(operateType,listner));
	}
	
	
	/**
	 * Passes itself as the callback for each further page, so mCurrPos and mValidDevice carry over
	 * from page to page.
	 */
	class OnRefreshPublicDevicesObserver implements DeviceRequest.OnGetPublicListListener{
		OnRefreshPublicDevicesListener mListener = null;
		List<PublicDeviceItem> mValidDevice = null;
		private int mCurrPos = 0;
		public OnRefreshPublicDevicesObserver(int pos, OnRefreshPublicDevicesListener l) {
			mCurrPos = pos;
			mListener = l;
		}
		@Override
		public void onResult(int code, List<PublicDeviceItem> dvs, int count) {
			// On failure the listener gets the failure code and whatever has been collected so
			// far, which is null if nothing arrived.
			if(!NetUtil.IsSuccess(code)){
				if(mListener != null){
					mListener.onResult(code, false, mValidDevice);
				}
				return;
			}
			int nSize = 0;
			if(!Utils.isEmpty(dvs)){
				nSize = dvs.size();
				for(PublicDeviceItem dv : dvs){
					// Created lazily, so when every page is empty the success callback also gets
					// null.
					if(mValidDevice == null){
						mValidDevice = new ArrayList<PublicDeviceItem>();
					}
					mValidDevice.add(dv);
				}
			}
			
			// Example with count 120: pages at positions 0 and 50 each bring 50 items, then
			// position 100 brings 20, and 120 >= 120 still asks for position 150. That page
			// returns empty, 120 >= 150 fails, and the listener is called.
			if(count >= (mCurrPos + nSize)){//尚未加载完
				mCurrPos += DEF_LOAD_COUNTS;
				// Follow-up pages pass 2 as the third argument, while refreshPublicDevices passes
				// 1.
				DeviceRequest.getPublicDeviceList(mCurrPos, DEF_LOAD_COUNTS, 2, this);
			} else {
				if(mListener != null){
					mListener.onResult(0, true, mValidDevice);
				}
			}
		}
	}
	
	/**
	 * 发现设备刷新通知
	 *
	 */
	public interface OnRefreshPublicDevicesListener{
		public void onResult(int code, boolean result, List<PublicDeviceItem> devs);
	}
	/**
	 * 加载附近设备具体实现
	 *
	 */
	private class OnGetDiscoveryDeviceObserver implements DeviceRequest.OnGetDiscoveryListListener{

		
		private OnGetDiscoveryDeviceListener mListner;
		
		public OnGetDiscoveryDeviceObserver(OnGetDiscoveryDeviceListener listner) {
			mListner = listner;
		}
		
		@Override
		public void onResult(int code,  TreeMap<Integer,ClassifyItemBean> map, int count) {
			// isBindState is always true. The listener is called without a null check, so it must
			// not be null.
			mListner.onResult(code,true,map);
		}
		
	}
	/**
	 * 附近设备操作具体实现类
	 *
	 */
	private class OnDeviceOperateObserver implements DeviceRequest.OnDeviceOperateResultListener{
		private int opetateType;
		private OnDeviceOperateResultListner mListner;
 
		
		public OnDeviceOperateObserver(int operateType,OnDeviceOperateResultListner listner) {
			  opetateType = operateType;
			  mListner = listner;
		}

		
		@Override
		public void onResult(int code) {
			// The listener must not be null. The operation type is echoed back so one listener can
			// tell operations apart.
			mListner.onResult(opetateType,code);
		}
		
	}
	public boolean refreshPublicDevices(final OnRefreshPublicDevicesListener listener){
		return DeviceRequest.getPublicDeviceList(0, DEF_LOAD_COUNTS, 1, new OnRefreshPublicDevicesObserver(0, listener));
	}
	
	/**
	 * Copies the set under its lock and calls observers outside it, so an observer can add or
	 * remove observers during onChanged without changing the set being looped over.
	 */
	protected void notifyAllObserver(String session, int count, PublicDeviceItem item){
		if(mObservers.size() > 0){
			Set<OnPublicDeviceChangedObserver> temp = new HashSet<PublicDeviceMgr.OnPublicDeviceChangedObserver>();
			synchronized (mObservers) {
				for(OnPublicDeviceChangedObserver i : mObservers){
					temp.add(i);
				}
			}
			for(OnPublicDeviceChangedObserver i: temp){
				i.onChanged(session, count, item);
			}
		}
	}
	
}
