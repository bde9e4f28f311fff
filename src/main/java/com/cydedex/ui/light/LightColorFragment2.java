/*
 * Drives a light's color screen: six preset circles, a hue picker, a wheel whose index sets HSV
 * saturation, a brightness bar and a power switch. onCreateView calls setupView, which binds
 * views, registers this fragment as listener, loads the presets from the host activity's
 * DeviceItem through applyDeviceColorTemplates, and then syncs every control to the chosen circle.
 * Each handler edits the shared hsv array, writes the resulting "r,g,b" string and switch flags
 * into that DeviceItem, and then asks the host through ColorChangeListener to send it. A
 * selectedIndex of -1 means no circle is chosen; most handlers pick the first circle before doing
 * anything else.
 */
package com.cydedex.ui.light;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.CustomCircleView;
import com.cydedex.support.widget.LightSwitcherView;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.support.widget.lightcolor.ColorPicker;
import com.cydedex.support.widget.lightcolor.LoopView;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.CommonUtils;
import app.util2.ViewAnimations;

@SuppressLint("ValidFragment")
public class LightColorFragment2 extends BaseFragment implements View.OnClickListener, LoopView.motionAction_up_listener, BrightnessBar.OnBrightnessChangedListener, ColorPicker.OnColorPickerChangedListener {
	private TextView nameText;

	private LoopView loopView;
	private TextView brightnessLabel;
	private CustomCircleView customView1, customView2, customView3, customView4, customView5, customView6;
	private LightSwitcherView lightSwitcher;
	private ColorPicker colorPicker;
	private BrightnessBar brightnessBar;
	/**
	 * Circle whose color the handlers recolor; bindViews sets it to the first circle before any
	 * preset is read.
	 */
	private CustomCircleView selectedView;
	/**
	 * Last color as an ARGB int, rebuilt from hsv or taken from a circle; onClick reads it to fill
	 * deviceItem.rgb.
	 */
	private int currentColor;

	private ScrollView scrollView;
	private RelativeLayout container;

	/**
	 * Static, so every instance of this fragment class shares it; holds 0 to 5 for a chosen circle
	 * and -1 for none.
	 */
	public static int selectedIndex = -1;

	/**
	 * Used only to post the scroll-to-bottom in setupView so it runs after the current layout
	 * pass.
	 */
	private Handler handler = new Handler();
	public ColorChangeListener listener;

	private float[] hsv = {0f, 1f, 1f}; // Default color (hue = 0, full saturation, full brightness)
	/**
	 * Latest brightness-bar value, compared against hsv[2] in onBrightnessChanged to skip
	 * redundant preview updates.
	 */
	private float brightness;

	/**
	 * Created lazily by createBrightnessPopup and set back to null when dismissed, so the wheel
	 * listener can tell whether to reuse it.
	 */
	private PopupWindow popupWindow;
	private View popupView;
	private TextView popupBrightnessText;

	/**
	 * Clamps hsv[2] into [0.01, 1] so the brightness bar and label never reach zero; for example,
	 * a black circle with value 0.0 gives 0.01, shown as "1%".
	 */
	private float clampBrightness() {
		float value = hsv[2];
		if (value < 0.01f) {
			value = 0.01f;
		} else if (value > 1f) {
			value = 1f;
		}
		Logger.logDebugMessage("brightness-------------1-" + value);
		return value;
	}

	public static LightColorFragment2 newInstance() {
		return new LightColorFragment2();
	}

	/**
	 * Must run before any listener or sync code, since every later method reads these fields
	 * without null checks.
	 */
	private void bindViews(View rootView) {
		customView1 = rootView.findViewById(R.id.light_custom1);
		customView2 = rootView.findViewById(R.id.light_custom2);
		customView3 = rootView.findViewById(R.id.light_custom3);
		customView4 = rootView.findViewById(R.id.light_custom4);
		customView5 = rootView.findViewById(R.id.light_custom5);
		customView6 = rootView.findViewById(R.id.light_custom6);
		selectedView = customView1;

		colorPicker = rootView.findViewById(R.id.picker);
		brightnessBar = rootView.findViewById(R.id.saturationbar);
		loopView = rootView.findViewById(R.id.loopview);
		brightnessLabel = rootView.findViewById(R.id.tv_brightness);
		nameText = rootView.findViewById(R.id.tv_light_name);
		lightSwitcher = rootView.findViewById(R.id.light_switcher);
		scrollView = rootView.findViewById(R.id.scroll_view);
		container = rootView.findViewById(R.id.rl_container);
	}


	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_light_colors, container, false);
		setupView(view);
		return view;
	}

	@Override
	protected void loadData() {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	protected void onInit(Bundle savedInstanceState) {


	}

	/**
	 * Reads color_template_list as a JSON object keyed "1", "2" and so on, each value an "r,g,b"
	 * string. Each entry is converted with CommonUtils.rgbToColor, stored in
	 * deviceItem.color_templates and painted on the matching circle. For example, {"1":"255,0,0"}
	 * gives rgb {255,0,0} and paints the first circle. It then decides the selection from
	 * color_template_id and the breathe/white flags.
	 */
	public void applyDeviceColorTemplates() {
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		// A light_switch of 2 means off; any other value shows the light as on.
		lightSwitcher.setLightOn(deviceItem.light_switch != 2);
		try {
			if (!TextUtils.isEmpty(deviceItem.color_template_list)) {
				JSONObject jsonObject = new JSONObject(deviceItem.color_template_list);
				Logger.logDebugMessage("mDeviceItem.color_template_list=" + deviceItem.color_template_list);
				// An empty object keeps the default circle colors and returns before the template
				// id is read, so selectedIndex keeps its previous static value.
				if (jsonObject.length() <= 0) {
					return;
				} else {
					for (int i = 0; i < jsonObject.length(); i++) {
						String colorStr = jsonObject.getString(String.valueOf(i + 1));
						String[] split = colorStr.split(",");
						int[] rgb = new int[split.length];
						for (int s = 0; s < split.length; s++) {
							rgb[s] = Integer.parseInt(split[s]);
						}
						// An entry with fewer than three parts stops the loop, so later keys are
						// ignored; for example, "10,20" ends parsing at that index.
						if (rgb.length > 2) {
							deviceItem.color_templates[i] = CommonUtils.rgbToColor(rgb);
							// This local array is only for the log line and hides the hsv field;
							// the field is not touched here.
							float[] hsv = new float[3];
							int hsvColor = (deviceItem).color_templates[i];
							Color.colorToHSV(hsvColor, hsv);
							CustomCircleView customView = null;
							String logPrefix = null;

							// Only indices 0 to 5 map to a circle; a higher index is stored in
							// color_templates but painted nowhere.
							switch (i) {
								case 0:
									customView = customView1;
									logPrefix = "mCustomView1 : ";
									break;
								case 1:
									customView = customView2;
									logPrefix = "mCustomView2 :";
									break;
								case 2:
									customView = customView3;
									logPrefix = "mCustomView3 :";
									break;
								case 3:
									customView = customView4;
									logPrefix = "mCustomView4 :";
									break;
								case 4:
									customView = customView5;
									logPrefix = "mCustomView5:";
									break;
								case 5:
									customView = customView6;
									logPrefix = "mCustomView6:";
									break;
							}

							if (customView != null) {
								customView.setCircleColor(hsvColor, 0);
								Logger.logDebugMessage(logPrefix + "hsv[0]=" + hsv[0] + ",hsv[1]=" + hsv[1] + ",hsv[2]=" + hsv[2]);
							}
						} else {
							break;
						}
					}
				}
			}

			Logger.logDebugMessage("mDeviceItem.color_template_id=" + deviceItem.color_template_id);
			// Ids above 6 mean no preset is active. With id 6 or below, exactly one of breathe or
			// white being 1 also means no preset; otherwise id 3 selects index 2, the third
			// circle.
			if (deviceItem.color_template_id <= 6) {
				if (deviceItem.breathe_switch == 1 && deviceItem.white_switch == 2 || deviceItem.breathe_switch == 2 && deviceItem.white_switch == 1) {
					selectedIndex = -1;
				} else {
					selectedIndex = deviceItem.color_template_id - 1;
					// An id of 0 or below matches no case, so selectedView stays as it was; id 0
					// yields selectedIndex -1.
					switch (deviceItem.color_template_id - 1) {
						case 0:
							selectedView = customView1;
							break;
						case 1:
							selectedView = customView2;
							break;
						case 2:
							selectedView = customView3;
							break;
						case 3:
							selectedView = customView4;
							break;
						case 4:
							selectedView = customView5;
							break;
						case 5:
							selectedView = customView6;
							break;
					}
				}
			} else {
				selectedIndex = -1;
			}

			Logger.logDebugMessage("========mSelectCustomIndex:" + selectedIndex);
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed JSON string leaves no circle selected, and any circles already painted
			// keep their colors.
			selectedIndex = -1;
		}


	}

	/**
	 * Reuses the popup and lifts it above the anchor. With a 200 by 100 anchor and a 60-pixel-high
	 * popup, x is 50 and y is -(100+60) = -160.
	 */
	private void showExistingBrightnessPopup(View anchorView, int progress) {
		float height = anchorView.getHeight();
		float width = anchorView.getWidth();
		popupBrightnessText.setText(String.valueOf(progress) + "%");
		popupWindow.showAsDropDown(anchorView, (int) width / 4, -((int) height + popupWindow.getHeight()));
	}

	/**
	 * Builds the popup that shows the wheel's percentage and places it popup_y above the anchor's
	 * bottom edge. It returns without creating anything while the anchor has no height yet, so
	 * popupWindow can stay null.
	 */
	private void createBrightnessPopup(View anchorView, int progress) {
		float height = anchorView.getHeight();
		float width = anchorView.getWidth();
		if (height == 0) return;

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		popupView = inflater.inflate(R.layout.light_pop_window, null);
		popupBrightnessText = popupView.findViewById(R.id.light_bright_num);

		int popupWidth = (int) getResources().getDimension(R.dimen.popup_w);
		int popupHeight = (int) getResources().getDimension(R.dimen.popup_h);
		popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
		// The popup takes neither focus nor outside touches, so the wheel keeps receiving the drag
		// that raised it.
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupBrightnessText.setText(String.valueOf(progress) + "%");
		int verticalOffset = (int) getResources().getDimension(R.dimen.popup_y);
		popupWindow.showAsDropDown(anchorView, 0, -verticalOffset);
	}

	@Override
	public void actionUpListener(boolean showPopup) {
		Logger.logDebugMessage("actionUpListener=============");
		if (selectedIndex == -1) {
			selectedIndex = 0;
			selectedView = customView1;
			selectedView.setSelected(true);
			currentColor = selectedView.getCircleColor();
		}
		if (showPopup) {
			// getSelectedItem is passed as the percentage shown in the popup.
			createBrightnessPopup(loopView, loopView.getSelectedItem());
		} else {
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (ColorChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}


	/**
	 * Handlers in this fragment pass 0 after toggling power and 1 after any color change.
	 */
	public interface ColorChangeListener {
		void onSendRequested(int arg);
	}

	@Override
	public void onBrightnessChanged(float progress, boolean send) {
		Logger.logDebugMessage("onBrightnessChanged=============" + progress);
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		if (selectedIndex == -1) {
			selectedIndex = 0;
			selectedView = customView1;
			selectedView.setSelected(true);
			currentColor = selectedView.getCircleColor();
			// Picking the first circle here also marks template 1 on the device, so the send that
			// follows targets that preset.
			deviceItem.color_template_id = 1;
		}
		brightness = progress;
		if (brightness != hsv[2]) {
			brightnessLabel.setText(getString(R.string.text_color_fragment_brightness, (int) (brightness * 100) + "%"));

			hsv[2] = progress;
			// The preview is rebuilt from hue, saturation and the new value. Passing 1 as the
			// second argument marks a live edit, unlike the 0 used when loading presets.
			float[] previewHsv = {0, 1, 1};
			previewHsv[2] = progress;
			previewHsv[0] = hsv[0];
			previewHsv[1] = hsv[1];
			int color = Color.HSVToColor(previewHsv);
			if (selectedIndex != -1) {
				selectedView.setCircleColor(color, 1);
			}
		}
		currentColor = Color.HSVToColor(hsv);
		int[] rgb = CommonUtils.colorToRgb(currentColor);
		if (selectedIndex != -1) {
			// The device receives the color as a comma-separated decimal string; for example, pure
			// red becomes "255,0,0".
			deviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
			if (send) {
				listener.onSendRequested(1);
			}
		}
	}


	@Override
	public void onClick(View v) {
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		if (v.getId() == R.id.light_switcher) {
			if (lightSwitcher.isLightOn()) {
				lightSwitcher.setLightOn(false);
				// 2 is the off value and 1 the on value, matching the check in
				// applyDeviceColorTemplates.
				deviceItem.light_switch = 2;
			} else {
				lightSwitcher.setLightOn(true);
				deviceItem.light_switch = 1;
			}
			listener.onSendRequested(0);
		} else if (v.getId() == R.id.light_custom1) {
			customView1.setSelected(true);
			customView2.setSelected(false);
			customView3.setSelected(false);
			customView4.setSelected(false);
			customView5.setSelected(false);
			customView6.setSelected(false);
			selectedView = customView1;
			selectedIndex = 0;
			// The template id is always the circle index plus one.
			deviceItem.color_template_id = 1;
		} else if (v.getId() == R.id.light_custom2) {
			customView2.setSelected(true);
			customView1.setSelected(false);
			customView3.setSelected(false);
			customView4.setSelected(false);
			customView5.setSelected(false);
			customView6.setSelected(false);
			selectedView = customView2;
			selectedIndex = 1;
			deviceItem.color_template_id = 2;
		} else if (v.getId() == R.id.light_custom3) {
			customView3.setSelected(true);
			customView1.setSelected(false);
			customView2.setSelected(false);
			customView4.setSelected(false);
			customView5.setSelected(false);
			customView6.setSelected(false);
			selectedView = customView3;
			selectedIndex = 2;
			deviceItem.color_template_id = 3;
		} else if (v.getId() == R.id.light_custom4) {
			customView4.setSelected(true);
			customView1.setSelected(false);
			customView2.setSelected(false);
			customView3.setSelected(false);
			customView5.setSelected(false);
			customView6.setSelected(false);
			selectedView = customView4;
			selectedIndex = 3;
			deviceItem.color_template_id = 4;
		} else if (v.getId() == R.id.light_custom5) {
			customView5.setSelected(true);
			customView1.setSelected(false);
			customView2.setSelected(false);
			customView3.setSelected(false);
			customView4.setSelected(false);
			customView6.setSelected(false);
			selectedView = customView5;
			selectedIndex = 4;
			deviceItem.color_template_id = 5;
		} else if (v.getId() == R.id.light_custom6) {
			customView6.setSelected(true);
			customView1.setSelected(false);
			customView2.setSelected(false);
			customView3.setSelected(false);
			customView4.setSelected(false);
			customView5.setSelected(false);
			selectedView = customView6;
			selectedIndex = 5;
			deviceItem.color_template_id = 6;
		}
		// Skipped for the power switch so a toggle never changes the stored color.
		if (v.getId() != R.id.light_switcher && selectedIndex != -1) {
			// Setting both flags to 2 leaves breathe and white mode, so applyDeviceColorTemplates
			// will keep this circle selected later.
			deviceItem.breathe_switch = 2;
			deviceItem.white_switch = 2;

			currentColor = selectedView.getCircleColor();
			// The old hue is saved before colorToHSV overwrites hsv, because the picker animates
			// from it to the new hue.
			float originalHue = hsv[0];
			Color.colorToHSV(currentColor, hsv);
			ViewAnimations.animateColorAngle(colorPicker, originalHue, hsv[0], new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The bar and switcher take the picker's color only when the animation ends;
					// reading it earlier would give a midway hue.
					brightnessBar.setColor(colorPicker.getColor());
					lightSwitcher.setBgColor(colorPicker.getColor());
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});


			brightness = clampBrightness();
			// Saturation becomes a wheel position from 0 to 100; for example, 0.756 rounds to 76.
			loopView.setInitPosition(Math.round(hsv[1] * 100));
			brightnessBar.setBrightness(brightness);
			brightnessLabel.setText(getString(R.string.text_color_fragment_brightness, (int) (brightness * 100) + "%"));
			int[] rgb = CommonUtils.colorToRgb(currentColor);
			deviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
			listener.onSendRequested(1);

		}
	}

	@Override
	public void onColorPickerChanged(float newHue, boolean send) {
		Logger.logDebugMessage("onColorPickerChanged=============");
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		if (selectedIndex == -1) {
			selectedIndex = 0;
			selectedView = customView1;
			selectedView.setSelected(true);
			currentColor = selectedView.getCircleColor();
			deviceItem.color_template_id = 1;
		}
		if (selectedIndex != -1) {
			// Any hue change leaves breathe and white mode, as a circle click does.
			deviceItem.breathe_switch = 2;
			deviceItem.white_switch = 2;
		}
		hsv[0] = newHue;

		lightSwitcher.setBgColor(colorPicker.getColor());
		brightnessBar.setColor(colorPicker.getColor());


		currentColor = Color.HSVToColor(hsv);
		if (selectedIndex != -1) {
			selectedView.setCircleColor(currentColor, 1);
			int[] rgb = CommonUtils.colorToRgb(currentColor);
			deviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
			if (send) {
				listener.onSendRequested(1);
			}
			Logger.logDebugMessage("=============sendToServer=" + send);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Must run after the view is inflated and while the host is a LightOptionActivity, since
	 * getActivity is cast and dereferenced here.
	 */
	public void setupView(View rootView) {
		bindViews(rootView);
		colorPicker.setOnColorPickerChangedListener(this);
		loopView.setListener(new LoopView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index, boolean showPopup) {
				DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
				Logger.logDebugMessage("wheel.setListener=============");
				if (selectedIndex == -1) {
					selectedIndex = 0;
					selectedView = customView1;
					selectedView.setSelected(true);
					currentColor = selectedView.getCircleColor();
					deviceItem.color_template_id = 1;
				}
				if (index > 0) {
					if (showPopup) {
						// The popup is built once and reused, avoiding a new window for every
						// wheel step.
						if (popupWindow != null) {
							showExistingBrightnessPopup(loopView, index);
						} else {
							createBrightnessPopup(loopView, index);
						}
					}
					float newBrightness = index / 100f;
					hsv[1] = newBrightness;
					currentColor = Color.HSVToColor(hsv);
					if (selectedIndex != -1) {
						selectedView.setCircleColor(currentColor, 1);
						int[] rgb = CommonUtils.colorToRgb(currentColor);
						deviceItem.rgb = rgb[0] + "," + rgb[1] + "," + rgb[2];
						listener.onSendRequested(1);
					}
				}
			}
		});
		loopView.setMotionUp(LightColorFragment2.this);
		lightSwitcher.setOnClickListener(this);
		customView1.setOnClickListener(this);
		customView2.setOnClickListener(this);
		customView3.setOnClickListener(this);
		customView4.setOnClickListener(this);
		customView5.setOnClickListener(this);
		customView6.setOnClickListener(this);
		brightnessBar.setOnBrightnessChangedListener(this);
		// Presets must be loaded first, since the branch below depends on the selectedIndex it
		// sets.
		applyDeviceColorTemplates();
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		Logger.logDebugMessage("=====mDeviceItem==========" + deviceItem);
		// With no circle chosen, every branch takes the first circle's color for the controls but
		// selects nothing.
		if (selectedIndex == -1) {
			if (deviceItem.white_switch == 1) {
				currentColor = customView1.getCircleColor();
			} else if (deviceItem.breathe_switch == 1) {
				currentColor = customView1.getCircleColor();
			} else {
				Logger.logDebugMessage("mRGBCache==============" + deviceItem.color_template_id);
				currentColor = customView1.getCircleColor();
			}
			Color.colorToHSV(currentColor, hsv);
			colorPicker.setColorAngle(hsv[0]);
			lightSwitcher.setBgColor(colorPicker.getColor());
			brightnessBar.setColor(colorPicker.getColor());
			float clampedBrightness = clampBrightness();
			brightnessBar.setBrightness(clampedBrightness);
			// setPosition is used here while onClick uses setInitPosition; both take the same 0 to
			// 100 saturation position.
			loopView.setPosition(Math.round(hsv[1] * 100));
			brightnessLabel.setText(getString(R.string.text_color_fragment_brightness, (int) (clampedBrightness * 100) + "%"));
			nameText.setText(deviceItem.device_name);
		} else {
			selectedView.setSelected(true);
			currentColor = selectedView.getCircleColor();
			Color.colorToHSV(currentColor, hsv);
			colorPicker.setColorAngle(hsv[0]);
			float clampedBrightness = clampBrightness();
			loopView.setPosition(Math.round(hsv[1] * 100));
			brightnessBar.setBrightness(clampedBrightness);
			brightnessBar.setColor(colorPicker.getColor());
			lightSwitcher.setBgColor(colorPicker.getColor());
			brightnessLabel.setText(getString(R.string.text_color_fragment_brightness, (int) (clampedBrightness * 100) + "%"));
			nameText.setText(deviceItem.device_name);
			// Scrolling is posted so it runs after the views are laid out; fullScroll on an
			// unmeasured ScrollView would not reach the bottom.
			handler.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Returns early unless the template id is above 6 or exactly one of breathe or white is 1.
	 * Otherwise it clears the selection and shows the first circle's color, using hsv[2] without
	 * clamping, so a black circle shows 0%.
	 */
	public void switchToWhiteMode() {
		DeviceItem deviceItem = ((LightOptionActivity) getActivity()).getDeviceItem();
		if (deviceItem.color_template_id <= 6) {
			if (!(deviceItem.breathe_switch == 1 && deviceItem.white_switch == 2) && !(deviceItem.breathe_switch == 2 && deviceItem.white_switch == 1))
				return;
		}
		selectedIndex = -1;
		selectedView.setSelected(false);
		currentColor = customView1.getCircleColor();

		Color.colorToHSV(currentColor, hsv);
		colorPicker.setColorAngle(hsv[0]);
		lightSwitcher.setBgColor(colorPicker.getColor());
		brightnessBar.setColor(colorPicker.getColor());
		brightnessBar.setBrightness(hsv[2]);
		loopView.setPosition(Math.round(hsv[1] * 100));
		brightnessLabel.setText(getString(R.string.text_color_fragment_brightness, (int) (hsv[2] * 100) + "%"));
		nameText.setText(deviceItem.device_name);

	}
}
