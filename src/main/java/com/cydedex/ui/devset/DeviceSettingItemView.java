/*
 * Provides a settings row that inflates a shared layout holding an icon, a name label and an
 * on/off label, then applies XML attributes to those children. Every constructor goes through
 * initView, which builds the children once and reads the SettingItem attributes; the public
 * setters then work on the cached child views. The on/off label keeps its state in two places: its
 * text shows on or off, and its selected flag is set to the opposite of on. setSelected and
 * setTurnOn stay linked through that inversion.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.AppResources;

public class DeviceSettingItemView extends RelativeLayout {

	private ImageView ivIcon;

	private TextView tvName, tvTurn;

	public DeviceSettingItemView(Context context) {
		super(context);

		initView(context, null);
	}

	public DeviceSettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	public DeviceSettingItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// The fields are still null when a constructor calls this, so the layout is inflated and
		// attached once per instance.
		if(ivIcon == null || tvName == null) {
			View vLayout = LayoutInflater.from(context).inflate(AppResources.layout.setting_item_view, null);
			ivIcon = vLayout.findViewById(AppResources.id.iv_icon);
			tvName = vLayout.findViewById(AppResources.id.tv_name);
			tvTurn = (TextView) vLayout.findViewById(AppResources.id.tv_turn);
			// Inflating with a null parent drops the layout root's own size params, so the child
			// is added with explicit match-parent params.
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(vLayout, layoutParams);
			// Sets the initial on/off text from whatever selected flag the freshly inflated label
			// carries.
			tvTurn.setText(tvTurn.isSelected() ? AppResources.string.txt_setting_schedule_on : AppResources.string.txt_setting_schedule_off);
		}

		if (null != attrs) {
	        // Attributes apply only when the view is created from XML, and the typed array is
	        // recycled once all values are read.
	        TypedArray attrsArray = context.obtainStyledAttributes(attrs, AppResources.styleable.SettingItem);
	        Drawable icon = attrsArray.getDrawable(AppResources.styleable.SettingItem_setting_icon);
	        if (icon != null) setIconDrawable(icon);
	        setNameText(attrsArray.getText(AppResources.styleable.SettingItem_name_text));
	        setShowName(attrsArray.getBoolean(AppResources.styleable.SettingItem_show_name, true));
	        setShowTurn(attrsArray.getBoolean(AppResources.styleable.SettingItem_show_turn, false));
	        // Any non-zero turn_state counts as on; for example, 2 leads to setTurnOn(true).
	        int turnState = attrsArray.getInt(AppResources.styleable.SettingItem_turn_state, 0);
	        setTurnOn(turnState != 0);
	        attrsArray.recycle();
	    }
	}

	public ImageView getIcon() { return ivIcon; }
	public TextView getTvName() { return tvName; }
	public TextView getTvTurn() { return tvTurn; }

	@Override
	public void setEnabled(boolean enabled) {
		if (ivIcon != null) ivIcon.setEnabled(enabled);
		if (tvName != null) tvName.setEnabled(enabled);
		if (tvTurn != null) tvTurn.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void setIconDrawable(int redid) {
		ivIcon.setImageResource(redid);
	}

	public void setIconDrawable(Drawable drawable) {
		ivIcon.setImageDrawable(drawable);
	}

	public void setNameColor(int type, boolean isSystem) {
		// Only type 1 changes the colour: system items turn gray and others take the accent
		// colour, while any other type keeps the current colour.
		if (type == 1) {
			if (isSystem) {
				tvName.setTextColor(getResources().getColor(AppResources.color.text_color_gray));
			} else {
				tvName.setTextColor(getResources().getColor(AppResources.color.color_accent));
			}
		}
	}

	public void setNameColorGray() {
		tvName.setTextColor(getResources().getColor(AppResources.color.text_color_gray));
	}

	public void setNameText(CharSequence text) {
		tvName.setText(text);
	}

	public void setNameText(int resid) {
		tvName.setText(resid);
	}

	public void setNameTextSize(int unit, float size) {
		tvName.setTextSize(unit, size);
	}

	@Override
	public void setSelected(boolean state) {
		if (ivIcon != null) ivIcon.setSelected(state);
		if (tvName != null) tvName.setSelected(state);
		// Goes through setTurnOn(!state), so the label's selected flag ends up equal to state
		// while its text shows off for true and on for false.
		if (tvTurn != null) setTurnOn(!state);
		super.setSelected(state);
	}

	public void setShowName(boolean state) {
		tvName.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public void setShowTurn(boolean state) {
		tvTurn.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public void setTurnOn(boolean state) {

		// On shows the on text and clears the selected flag; off shows the off text and sets the
		// flag.
		tvTurn.setText(state ? AppResources.string.txt_setting_schedule_on : AppResources.string.txt_setting_schedule_off);
		tvTurn.setSelected(!state);
	}

	public void setTurnTextSize(int unit, float size) {
		// The size is applied in the given unit.
		tvTurn.setTextSize(unit, size);
	}
}
