/*
 * A scene mode number with its display name. The name either comes from JSON or is looked up in
 * app string resources for modes 0 to 3.
 */
package com.cydedex.data;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.json.JSONObject;

/**
 *
 * 设置界面中，应用场景中的场景方式
 */
public class SceneMode extends SerializeItem {
	public static final int SCENE_MODE_AWAY = 0;
	public static final int SCENE_MODE_HOME = 1;
	public static final int SCENE_MODE_SLEEP = 2;
	public static final int SCENE_MODE_CUSTOM = 3;

	public int mode;
	public String modeName;

	public SceneMode(int mode) {
		this.mode = mode;
		setModeName(mode);
	}

	public SceneMode() {
	}

	public void setModeName(int mode) {

		// Values outside 0 to 3 leave modeName unchanged, which is null on a new object.
		switch (mode) {
			case SCENE_MODE_AWAY:
				modeName = CydedexApp.getAppContext().getResources().getString(R.string.scene_mode_away);
				break;
			case SCENE_MODE_HOME:
				modeName = CydedexApp.getAppContext().getResources().getString(R.string.scene_mode_home);
				break;
			case SCENE_MODE_SLEEP:
				modeName = CydedexApp.getAppContext().getResources().getString(R.string.scene_mode_sleep);
				break;
			case SCENE_MODE_CUSTOM:
				modeName = CydedexApp.getAppContext().getResources().getString(R.string.scene_mode_custom);
				break;
			default:
				break;

		}
	}


	@Override
	public boolean fromJsonObj(JSONObject json) {
		boolean result = true;
		try {
			// The JSON name is used as given and is not looked up in resources.
			mode = json.getInt("type");
			modeName = json.getString("type_name");
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static SceneMode createFromJson(JSONObject json) {
		return createFromJson(SceneMode.class, json);
	}

}
