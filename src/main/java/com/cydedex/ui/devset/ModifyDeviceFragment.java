/*
 * Shows a one-field form for renaming a device or accessory, or for changing either one's
 * password, with the mode chosen by the integer type argument. onCreate reads the type, device and
 * accessory from the arguments; initData sets the title, and initViews sets up the field, the
 * submit button and keyboard handling. Submitting dispatches by type to a method that starts the
 * button's loading state and calls the device API with a ModifyResultCallback. That callback stops
 * loading and reports errors. On success it updates the in-memory and cached device models, opens
 * the player after renames and closes the screen.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.AppResources;
import account.DeviceManager;
import app.api.DeviceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.AppUtils;
import app.util2.FileNameUtil;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于修改设备名称界面
 *
 */
@SuppressLint("ValidFragment")
public class ModifyDeviceFragment extends BaseFragment {

	/**
	 * Set in onCreate from the arguments, defaulting to 0, and read by every switch below to
	 * choose the title, hint, request and post-success steps.
	 */
	private int type;
	private DeviceItem device;
	/**
	 * Accessory requests are sent through device, so types 240 and 241 need both items.
	 */
	private AccessItem access;
	private InputEditTextView nameInput;
	private LoadingBtn submitBtn;

	protected DeviceManager deviceManager;

	/**
	 * 修改设备界面
	 * @param type 0 设备名称，1 设备密码，240 配件名称，241 配件密码
	 */
	public static ModifyDeviceFragment newInstance(int type, DeviceItem deviceItem, AccessItem accessItem) {
		ModifyDeviceFragment fragment = new ModifyDeviceFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putSerializable("device_item", deviceItem);
		args.putSerializable("access_item", accessItem);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		switch (type) {
		case 0:
			setTitle(AppResources.string.txt_device_name);
			break;

		case 240:
			setTitle(AppResources.string.title_modify_access_name);
			break;
		case 1:
			setTitle(AppResources.string.title_modify_dev_password);
			break;

		case 241:
			setTitle(AppResources.string.title_modify_access_password);
			break;
		}

		deviceManager = DeviceManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.type = intFromArguments("type", 0);
		device = (DeviceItem) serializeFromArguments("device_item");
		access = (AccessItem) serializeFromArguments("access_item");
	}

	@Override
	protected void initViews() {
		nameInput = (InputEditTextView) findView(AppResources.id.edit_new_name);
		submitBtn = (LoadingBtn) findView(AppResources.id.btn_sumbit);
		// Stays disabled until nameWatcher sees non-empty text; the prefilled name is set before
		// the watcher is attached, so the prefill alone does not enable the button.
		submitBtn.setEnabled(false);

		switch (type) {
		case 1:
		case 241:
			nameInput.setHint(getString(AppResources.string.txt_start_register_edithint_pwd));
			// Password modes start with an empty, masked field instead of the current name.
			nameInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		case 0:
		case 240:
			nameInput.setHint(getString(AppResources.string.title_modify_device));
			nameInput.setText(getInitialName());
			break;
		}

		submitBtn.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// No emptiness check is needed here because the watcher keeps the button
						// disabled while the trimmed input is empty.
						String newName = nameInput.getText().toString().trim();
						submit(newName);
					}
				}
		);

		nameInput.addTextChangedListener(nameWatcher);
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mInputMethodManager.isActive()) {
						mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					String newName = nameInput.getText().toString().trim();
					// Returning false on empty input leaves the done action unconsumed and sends
					// nothing.
					if (TextUtils.isEmpty(newName)) {
						return false;
					}

					return submit(newName);
				}
				return false;
			}
		});
	}

	protected boolean submit(String newName) {
		switch (type) {
		case 0:
			modifyDeviceName(newName);
			break;

		case 240:
			modifyAccessName(newName);
			break;

		case 1:
			modifyDevicePassword(newName);
			break;

		case 241:
			modifyAccessPassword(newName);
			break;
		}

		// Reports the action as handled for every type, including codes that match no case.
		return true;
	}

	private String getInitialName() {
		switch (type) {
		case 0:
		case 1:
			return device.device_name;
		case 240:
		case 241:
			return access.device_name;
		}

		// Reached only for type codes outside the four modes.
		return null;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(AppResources.layout.fragment_set_modify, null);
	}

	class ModifyResultCallback implements MomentCallbacks.ResultListener {

		final String newName;

		public ModifyResultCallback(String newName) {
			this.newName = newName;
		}

		@Override
		public void onResult(int result) {

			// The request may finish after the fragment is gone, and in that case its views are
			// not touched.
			if (isAlive() == false) {
				// the fragment is no longer alive, do nothing
				return;
			}

			submitBtn.stopLoading();

			if (ErrorCodes.isSuccess(result) == false) {
				showToast(ErrorCodes.getErrorMessage(result));
				return;
			}

			AppUtils.showShortToastRes(AppResources.string.tip_success);
			switch (type) {
			case 0:
				device.device_name = newName;
				// The cache write, the hub update and the player navigation are delayed by 200 ms,
				// so they run after finish has been called below.
				nameInput.postDelayed(new Runnable() {
					@Override
					public void run() {
						DeviceManager.getInstance().cacheDevice(device, null);
						// For device types 31 and 29 the name also lives in the parent hub's
						// passive_device list, matched by channel_id; the first match is renamed
						// and the hub is cached again.
						if (device.type() == 31 ||
								device.type() == 29) {
							// also update the name in the hub's child list
							DeviceManager.getInstance().getDeviceAsync(device.hub_id, new DeviceManager.DeviceItemCallback() {
								@Override
								public void onDevice(DeviceItem hub) {
									for (int i = 0; hub.passive_device != null && i < hub.passive_device.size(); i++) {
										AccessItem childDevice = hub.passive_device.get(i);
										if (childDevice.channel_id == device.channel_id) {
											childDevice.device_name = device.device_name;
											DeviceManager.getInstance().cacheDevice(hub, null);
											break;
										}
									}
								}
							});
						}
						NavigationHelper.openPlayer(new EventMessage(8, device));
					}
				}, 200);

				showKeyboard();
				setResult(Activity.RESULT_OK);
				finish();
				break;
			case 240:
				access.device_name = newName;

				// The accessory's entry in the parent device's list is a separate object, so it is
				// matched by channel_id and renamed too before the device is cached.
				for (int i = 0; device.passive_device != null && i < device.passive_device.size(); i++) {
					AccessItem childDevice = device.passive_device.get(i);
					if (childDevice.channel_id == access.channel_id) {
						childDevice.device_name = access.device_name;
						DeviceManager.getInstance().cacheDevice(device, null);
						break;
					}
				}

				NavigationHelper.openPlayer(new EventMessage(8, access));
				showKeyboard();
				setResult(Activity.RESULT_OK);
				finish();
				break;

			// Password changes keep no local copy and set no result before closing.
			case 1:
				finish();
				break;
			case 241:
				finish();
				break;
		}
		}
	}

	// shows the soft keyboard and then hides it again
	private void showKeyboard() {
		InputMethodManager m = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		m.showSoftInput(nameInput, InputMethodManager.SHOW_FORCED);
		m.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
	}

	private void modifyAccessName(final String newName) {
		submitBtn.startLoading();
		DeviceApi.setHubDeviceList(device, buildAccessJson(newName), new ModifyResultCallback(newName));
	}

	private void modifyAccessPassword(String newPassword) {
		submitBtn.startLoading();
		DeviceApi.setHubDeviceList(device, buildAccessJson(newPassword), new ModifyResultCallback(newPassword));
	}

	private void modifyDeviceName(final String newName) {
		submitBtn.startLoading();

		// These types are renamed through their hub's device list, addressed by hub_id and
		// hub_type, instead of through renameDevice.
		if (device.type() == 31 ||
				device.type() == 29) {
			DeviceApi.setHubDevicesById(device.hub_id, device.hub_type, buildDeviceJson(newName), new ModifyResultCallback(newName));
			return;
		}

		deviceManager.renameDevice(device, newName, new ModifyResultCallback(newName));
	}

	private void modifyDevicePassword(String newPassword) {
		submitBtn.startLoading();
		// The password is encoded before it is sent as the local_pwd parameter.
		DeviceApi.setDeviceParam(device, "local_pwd", FileNameUtil.encodePassword(newPassword), new ModifyResultCallback(newPassword));
		}

	private String buildAccessJson(final String nameOrPassword) {
		// Builds a one-element array that identifies the accessory by physical_id, channel_id and
		// use_on. Type 240 adds the new name, and type 241 resends the current name plus the
		// encoded password. If building throws, the trace is printed and the array, which may
		// still be empty, is serialized anyway.
		JSONArray json_array = new JSONArray();

		try {
			JSONObject accessObject = new JSONObject();
			accessObject.put("physical_id", access.physical_id);
			accessObject.put("channel_id", access.channel_id);
			accessObject.put("use_on", access.use_on);

			switch (type) {
			case 240:
				accessObject.put("device_name", nameOrPassword);
				break;

			case 241:
				accessObject.put("device_name", access.device_name);
				accessObject.put("local_pwd", FileNameUtil.encodePassword(nameOrPassword));
				break;
			}

			json_array.put(accessObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json_array.toString();
	}

	private String buildDeviceJson(final String newName) {
		// Sends one entry, keyed by the device's physical_id and channel_id, that carries the new
		// name.
		JSONArray json_array = new JSONArray();

		try {
			JSONObject channelObject = new JSONObject();
			channelObject.put("physical_id", device.physical_id);
			channelObject.put("channel_id", device.channel_id);
			channelObject.put("device_name", newName);
			json_array.put(channelObject);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return json_array.toString();
	}

	final TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Clearing the field re-enters this method with empty text, which disables the button;
			// for example, " _cam" trims to "_cam" and is cleared.
			String name = s.toString().trim();

			// input may not start with an underscore
			if (name.startsWith("_")) {
				nameInput.setText("");
				return;
			}

			submitBtn.setEnabled(!TextUtils.isEmpty(name));
		}
	};
}
