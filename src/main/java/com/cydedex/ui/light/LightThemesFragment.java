/*
 * Lets the user pick breathing, white or one of seven color templates for the lamp held by
 * LightOptionActivity, and marks the current pick. The state lives on the DeviceItem:
 * breathe_switch and white_switch take the values 1 and 2, and color_template_id holds 50 to 56.
 * The template id only counts when both switches are 2. A click edits those fields, stores them in
 * UserPrefs, reruns applySelection to move the indicators and selectedId, then asks the host to
 * send through listener. onResume and onStateChanged redraw from the device without writing
 * anything.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.AppResources;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;

import app.prefs.UserPrefs;

@SuppressLint("ValidFragment")
public class LightThemesFragment extends BaseFragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach from the host activity; onClick calls onSendRequested(2) on it after every
	 * accepted change.
	 */
	public LightColorFragment2.ColorChangeListener listener;

	// Buttons
	protected ImageView breathingButton;
	protected ImageView whiteButton;
	protected ImageView candleButton;
	protected ImageView roseButton;
	protected ImageView orangeButton;
	protected ImageView lemonButton;
	protected ImageView leafButton;
	protected ImageView renegadeButton;
	protected ImageView lavenderButton;

	// Selected Indicators
	private ImageView breathingSelected;
	private ImageView whiteSelected;
	private ImageView candleSelected;
	private ImageView roseSelected;
	private ImageView orangeSelected;
	private ImageView lemonSelected;
	private ImageView leafSelected;
	private ImageView renegadeSelected;
	private ImageView lavenderSelected;

	/**
	 * View id of the currently marked button, or -1 after onStateChanged clears it. onClick
	 * compares against it to ignore a repeat tap on the current choice.
	 */
	private int selectedId;

	public static LightThemesFragment newInstance() {
		return new LightThemesFragment();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	/**
	 * The host activity must implement LightColorFragment2.ColorChangeListener. If it does not,
	 * attaching fails with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		// Uses a cast rather than an instanceof check, so a host lacking the interface fails at
		// attach time instead of later in onClick.
		super.onAttach(activity);
		try {
			listener = (LightColorFragment2.ColorChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onClick(View view) {
		// A repeat tap on the marked choice returns early, so nothing is changed, stored or sent.
		if (selectedId == view.getId()) {
			return;
		}
		// The host must also be a LightOptionActivity; the fields are changed on the object
		// getDeviceItem returns.
		DeviceItem lampItem = ((LightOptionActivity)getActivity()).getDeviceItem();
		if (view.getId() == AppResources.id.light_breathing_id) {
			// Breathing and white are kept exclusive: choosing one forces the other's switch to 2,
			// then toggles its own between 1 and 2.
			lampItem.white_switch = 2;
			if (lampItem.breathe_switch == 1) {
				lampItem.breathe_switch = 2;
			} else {
				lampItem.breathe_switch = 1;
			}
		}else if (view.getId() == AppResources.id.light_white_id) {
			lampItem.breathe_switch = 2;
			if (lampItem.white_switch == 1) {
				lampItem.white_switch = 2;
			} else {
				lampItem.white_switch = 1;
			}
		}else if (view.getId() == AppResources.id.light_candle_id) {
			// Each template choice sets both switches to 2 so applySelection reaches the template
			// branch, then records an id from 50 (candle) to 56 (lavender).
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 50;
		}else if (view.getId() == AppResources.id.light_rose_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 51;
		}else if (view.getId() == AppResources.id.light_orange_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 52;
		}else if (view.getId() == AppResources.id.light_lemon_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 53;
		}else if (view.getId() == AppResources.id.light_leaf_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 54;
		}else if (view.getId() == AppResources.id.light_renegade_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 55;
		}else if (view.getId() == AppResources.id.light_lavenders_id) {
			lampItem.breathe_switch = 2;
			lampItem.white_switch = 2;
			lampItem.color_template_id = 56;
		}
		// The order matters: values are saved first, then applySelection reads the same fields,
		// then the host is asked to send. Example: with both switches 2 and template 53, lemon is
		// marked; tapping candle keeps the switches at 2 and sets 50, so applySelection hides
		// lemon, marks candle and sets selectedId to the candle id.
		persistThemeSettings(lampItem);
		applySelection(lampItem);
		listener.onSendRequested(2);
	}

	/**
	 * Writes three ints under keys built from physical_id, a colon and a field suffix, so each
	 * lamp keeps its own theme values.
	 */
	private void persistThemeSettings(DeviceItem lampItem) {
		UserPrefs.putUserInt(lampItem.physical_id + ":light_theme_breathe_switch",
				lampItem.breathe_switch);
		UserPrefs.putUserInt(lampItem.physical_id + ":light_theme_white_switch",
				lampItem.white_switch);
		UserPrefs.putUserInt(
				lampItem.physical_id + ":light_theme_color_template_id",
				lampItem.color_template_id);
	}

	@Override
	public void onResume() {
		// Redraws from the device each time the screen returns, without saving or sending.
		super.onResume();
		DeviceItem lampItem = ((LightOptionActivity)getActivity()).getDeviceItem();
		applySelection(lampItem);
	}

	@Override
	protected void release() {
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(AppResources.layout.fragment_light_themes,
				container, false);
		// Must run before onResume or onStateChanged, which use the indicator fields it fills.
		bindViews(view);
		return view;
	}

	public void bindViews(View view) {
		// 按键
		breathingButton = (ImageView) view
				.findViewById(AppResources.id.light_breathing_id);
		whiteButton = (ImageView) view
				.findViewById(AppResources.id.light_white_id);
		candleButton = (ImageView) view
				.findViewById(AppResources.id.light_candle_id);
		roseButton = view.findViewById(AppResources.id.light_rose_id);
		orangeButton = (ImageView) view
				.findViewById(AppResources.id.light_orange_id);
		lemonButton = (ImageView) view
				.findViewById(AppResources.id.light_lemon_id);
		leafButton = view.findViewById(AppResources.id.light_leaf_id);
		renegadeButton = (ImageView) view
				.findViewById(AppResources.id.light_renegade_id);
		lavenderButton = (ImageView) view
				.findViewById(AppResources.id.light_lavenders_id);

		// 选择指示
		breathingSelected = (ImageView) view
				.findViewById(AppResources.id.iv_breathing_selected);
		whiteSelected = (ImageView) view
				.findViewById(AppResources.id.iv_white_selected);
		candleSelected = (ImageView) view
				.findViewById(AppResources.id.iv_candle_selected);
		roseSelected = view.findViewById(AppResources.id.iv_rose_selected);
		orangeSelected = (ImageView) view
				.findViewById(AppResources.id.iv_orange_selected);
		lemonSelected = (ImageView) view
				.findViewById(AppResources.id.iv_lemon_selected);
		leafSelected = (ImageView) view
				.findViewById(AppResources.id.iv_leaf_selected);
		renegadeSelected = (ImageView) view
				.findViewById(AppResources.id.iv_renegade_selected);
		lavenderSelected = (ImageView) view
				.findViewById(AppResources.id.iv_lavenders_selected);

		// All nine buttons share this fragment as their click handler; onClick tells them apart by
		// view id.
		breathingButton.setOnClickListener(this);
		whiteButton.setOnClickListener(this);
		candleButton.setOnClickListener(this);
		roseButton.setOnClickListener(this);
		orangeButton.setOnClickListener(this);
		lemonButton.setOnClickListener(this);
		leafButton.setOnClickListener(this);
		renegadeButton.setOnClickListener(this);
		lavenderButton.setOnClickListener(this);

	}

	/**
	 * Checks three groups in turn: breathing when breathe_switch is 1 and white_switch is 2, white
	 * for the reverse, and templates only when both are 2. A matching indicator is made visible
	 * only if the show_selected_pic_of_color_theme flag is true, but selectedId is set either way.
	 * Non-matching indicators are hidden. If no group matches, for example both switches are 1,
	 * selectedId keeps its earlier value.
	 */
	public void applySelection(DeviceItem lampItem) {
		if (lampItem.breathe_switch == 1
				&& lampItem.white_switch == 2) {
			if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
				breathingSelected.setVisibility(View.VISIBLE);
			}
			selectedId = AppResources.id.light_breathing_id;
		} else {
			breathingSelected.setVisibility(View.INVISIBLE);
		}
		if (lampItem.breathe_switch == 2
				&& lampItem.white_switch == 1) {
			if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
				whiteSelected.setVisibility(View.VISIBLE);
			}
			selectedId = AppResources.id.light_white_id;
		} else {
			whiteSelected.setVisibility(View.INVISIBLE);
		}
		if (lampItem.breathe_switch == 2
				&& lampItem.white_switch == 2) {
			if (lampItem.color_template_id == 50) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					candleSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_candle_id;
			} else {
				candleSelected.setVisibility(View.INVISIBLE);
			}
			// The template checks are separate ifs, not else-ifs, so each one runs and hides every
			// indicator except the matching one.
			if (lampItem.color_template_id == 51) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					roseSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_rose_id;
			} else {
				roseSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.color_template_id == 52) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					orangeSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_orange_id;
			} else {
				orangeSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.color_template_id == 53) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					lemonSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_lemon_id;
			} else {
				lemonSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.color_template_id == 54) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					leafSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_leaf_id;
			} else {
				leafSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.color_template_id == 55) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					renegadeSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_renegade_id;
			} else {
				renegadeSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.color_template_id == 56) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					lavenderSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_lavenders_id;
			} else {
				lavenderSelected.setVisibility(View.INVISIBLE);
			}
		} else {
			// Outside the template state every template indicator is hidden, even though
			// color_template_id may still hold a value.
			candleSelected.setVisibility(View.INVISIBLE);
			roseSelected.setVisibility(View.INVISIBLE);
			orangeSelected.setVisibility(View.INVISIBLE);
			lemonSelected.setVisibility(View.INVISIBLE);
			leafSelected.setVisibility(View.INVISIBLE);
			renegadeSelected.setVisibility(View.INVISIBLE);
			lavenderSelected.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean shouldShowTitle() {
		return false;
	}

	/**
	 * Refresh driven by the caller's rgbConvert value; it changes no device fields.
	 */
	public void onStateChanged(int rgbConvert) {
		DeviceItem lampItem;
		// Values up to 6 clear the template marks and selectedId, then recheck only breathing and
		// white. Any larger value runs the full applySelection.
		if (rgbConvert <= 6) {
			
			candleSelected.setVisibility(View.INVISIBLE);
			roseSelected.setVisibility(View.INVISIBLE);
			orangeSelected.setVisibility(View.INVISIBLE);
			lemonSelected.setVisibility(View.INVISIBLE);
			leafSelected.setVisibility(View.INVISIBLE);
			renegadeSelected.setVisibility(View.INVISIBLE);
			lavenderSelected.setVisibility(View.INVISIBLE);
			// Reset to -1 so that, when neither breathing nor white matches, no button counts as
			// selected and the next click on any choice goes through.
			selectedId = -1;
			lampItem = ((LightOptionActivity)getActivity()).getDeviceItem();

			if (lampItem.breathe_switch == 1
					&& lampItem.white_switch == 2) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					breathingSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_breathing_id;
			} else {
				breathingSelected.setVisibility(View.INVISIBLE);
			}
			if (lampItem.breathe_switch == 2
					&& lampItem.white_switch == 1) {
				if(getResources().getBoolean(AppResources.bool.show_selected_pic_of_color_theme)){
					whiteSelected.setVisibility(View.VISIBLE);
				}
				selectedId = AppResources.id.light_white_id;
			} else {
				whiteSelected.setVisibility(View.INVISIBLE);
			}
		} else {
			lampItem = ((LightOptionActivity)getActivity()).getDeviceItem();
			applySelection(lampItem);
		}
		Logger.logDebugMessage("LightThemesFragment=============mIvCandle=" + candleSelected);
	}
}
