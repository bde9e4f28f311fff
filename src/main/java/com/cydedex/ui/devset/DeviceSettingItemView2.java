/*
 * Provides a settings row built from the same layout as the switch-style row, but with a free-form
 * label in place of an on/off toggle. Every constructor goes through initView, which inflates and
 * attaches the children once and then applies the SettingItem2 attributes; later setters work on
 * the cached children. Selection is passed on to the icon and both labels, and only callers set
 * the label's text.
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

/**
 * 设备管理 item ，不带开关
 *
 */

public class DeviceSettingItemView2 extends RelativeLayout {

	private ImageView ivIcon;

	private TextView tvName, tvTurn;

	public DeviceSettingItemView2(Context context) {
		super(context);

		initView(context, null);
	}

	public DeviceSettingItemView2(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context, attrs);
	}

	public DeviceSettingItemView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		// Fields are still null when a constructor gets here, so inflation and addView run once;
		// the explicit match-parent params replace the ones dropped by inflating without a parent.
		if(ivIcon == null || tvName == null) {
			View vLayout = LayoutInflater.from(context).inflate(AppResources.layout.setting_item_view, null);
			ivIcon = vLayout.findViewById(AppResources.id.iv_icon);
			tvName = vLayout.findViewById(AppResources.id.tv_name);
			tvTurn = (TextView) vLayout.findViewById(AppResources.id.tv_turn);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			addView(vLayout, layoutParams);
		}

		if (null != attrs) {
	        TypedArray attrsArray = context.obtainStyledAttributes(attrs, AppResources.styleable.SettingItem2);
	        Drawable icon = attrsArray.getDrawable(AppResources.styleable.SettingItem2_settingItem2_setting_icon);
	        if (icon != null) setIconDrawable(icon);
	        setNameText(attrsArray.getText(AppResources.styleable.SettingItem2_settingItem2_name_text));
	        setShowName(attrsArray.getBoolean(AppResources.styleable.SettingItem2_settingItem2_show_name, true));
	        setShowTurn(attrsArray.getBoolean(AppResources.styleable.SettingItem2_settingItem2_show_turn, false));
	        // A non-zero turn_state marks all three children selected instead of changing any
	        // text; 0 leaves them unselected.
	        int turnState = attrsArray.getInt(AppResources.styleable.SettingItem2_settingItem2_turn_state, 0);
	        setSelected(turnState != 0);
	        attrsArray.recycle();
	    }
	}

	public TextView getTvName() { return tvName; }
	public TextView getTvTurn() {return tvTurn;}



	public void setIconDrawable(int redid) {
		ivIcon.setImageResource(redid);
	}

	public void setIconDrawable(Drawable drawable) {
		ivIcon.setImageDrawable(drawable);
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
		// Each child is updated only if inflation has assigned it; the label keeps its text, so
		// only its selected look changes.
		if (ivIcon != null) ivIcon.setSelected(state);
		if (tvName != null) tvName.setSelected(state);
		if (tvTurn != null) tvTurn.setSelected(state);;
	}

	public void setShowName(boolean state) {
		tvName.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	public void setShowTurn(boolean state) {
		tvTurn.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * The label shows the given text as is; whether it is visible is controlled separately by
	 * setShowTurn.
	 */
	public void setTurnText(String text){
		tvTurn.setText(text);
	}
	public void setTurnText(int resid){
		tvTurn.setText(resid);
	}

	public void setTurnTextSize(int unit, float size) {
		// The size is applied in the given unit.
		tvTurn.setTextSize(unit, size);
	}
}
