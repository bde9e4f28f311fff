/*
 * Adds night-light and buzzer settings to a device and moves them to and from JSON. expandFromJson
 * reads night-light keys for every type except the simple repeater, which reads optional buzzer
 * keys instead. It then stores signal strength in the user profile. expandToJson writes all fields
 * whatever the type.
 */
package com.cydedex.data;

import com.cydedex.support.helper.UserProfile;

import org.json.JSONObject;

/**
 * 延长器
 */
public class RepeaterItem extends DeviceItem {
	private static final long serialVersionUID = 1L;
	/** light_mode : 显示模式 */
	public int light_mode = 2;
	/** light_from : 打开时间 */
	public String light_from;
	/** light_to : 关闭时间 */
	public String light_to;
	/** light_off_after : 打开后消失时间 */
	public int light_off_after = 30;
	/** light_color : 灯光颜色 */
	public int light_color = 0;
	/** light_switch : 开关状态 非0 - 开 0 - 关*/
	public int light_switch;
	/** buzzer_last : 蜂鸣器持续时间 */
	public int buzzer_last = 10;
	/** is_buzzering : 是否有蜂鸣器响着*/
	public int is_buzzering = 0;
	/** buzzering_trigger_passiveid : 哪个passive 触发*/
	public String buzzering_trigger_passiveid = null;
	
	public RepeaterItem(String physicalId, int sourcesId) {
		super(physicalId, sourcesId);
	}
	
	public boolean isNightLightOn() {
		return light_switch != 0;
	}

	@Override
	public boolean expandFromJson(JSONObject json) {
		// A missing night-light key throws into the catch, which skips the remaining keys and the
		// signal-strength step. The method still returns true, and fields assigned before the
		// failure keep their new values.
		try {
			// type 16 carries buzzer settings instead of night light settings
			if(type() != DEV_TYPE_SIMPLE_REPEATER) {
				light_switch = json.getInt("light_switch");
				light_mode = json.getInt("light_mode");
				light_from = json.getString("light_from");
				light_to = json.getString("light_to");
				light_off_after = json.getInt("light_off_after");
				light_color = json.getInt("light_color");
			} else {
				if(json.has("buzzer_last")) {
					buzzer_last = json.getInt("buzzer_last");
				}
				if(json.has("is_buzzering")) {
					is_buzzering = json.getInt("is_buzzering");
				}
				// The is_buzzering checked here may be the value just read or, if the key was
				// absent, the one kept from before.
				if(is_buzzering == 1 && json.has("buzzering_trigger_passiveid")) {
					buzzering_trigger_passiveid = json.getString("buzzering_trigger_passiveid");
				}
			}
			if(json.has("signal_intensity")) {
				int signal = json.getInt("signal_intensity");
				// Example key: a physical id of "abc" gives "abc:signal_intensity".
				UserProfile.writeInt(physical_id + ":" + "signal_intensity", signal);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public JSONObject expandToJson(JSONObject json) {
		try {
			json.put("light_switch", light_switch);
			json.put("light_mode", light_mode);
			json.put("light_from", light_from);
			json.put("light_to", light_to);
			json.put("light_off_after", light_off_after);
			json.put("light_color", light_color);
			json.put("buzzer_last", buzzer_last);
			json.put("is_buzzering", is_buzzering);
			// As in the reader, the trigger id is written only while is_buzzering is 1.
			if(is_buzzering == 1 && buzzering_trigger_passiveid != null) {
				json.put("buzzering_trigger_passiveid", buzzering_trigger_passiveid);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
