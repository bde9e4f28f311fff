/*
 * Holds the server's answer about which days have cloud recordings; fromJsonObj fills data, result
 * and addition through Nson and logs the class name and error message when that fails.
 */
package com.cydedex.data;

import android.os.Parcel;

import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;

import java.util.ArrayList;

import org.json.JSONObject;

public class CloudVaildDay extends ParcelableItem {

	/** 格式：yyyymmdd,yyyymmdd,-1,-2,-3,...,yyyymmdd; -1:未做判断; -2:未拨测; -3:未开启 */
	public ArrayList<String> data;
	/** 返回值信息 */
	public String result;
	public String addition;

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this, jsonObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebugMessage(getClass().getSimpleName() + ":" +e.getMessage());
			return false;
		}
	}

	public CloudVaildDay() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

}
