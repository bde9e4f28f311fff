/*
 * Base for the temperature tab fragments. It holds the shared unit setting, the device and time
 * values, and the scroll and touch state, plus the listener through which a fragment asks its host
 * to refresh all tabs after a unit change.
 */
package com.cydedex.ui.sensor.temperature;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.graphics.Point;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

public class TemperatureBaseFragment extends BaseFragment
{
	
	public static enum TemperatureUnit {
		DEGREE, FAHRENHEIT
	};
	
	public static interface TemperatureUnitListener {
		public void onUnitChanged();
	}
	
	protected ImageView switchImage;
	
	/**
	 * Static, so every fragment instance shares one unit; a switch made in one tab applies to all
	 * of them.
	 */
	public static TemperatureUnit unit = TemperatureUnit.FAHRENHEIT;
	protected DeviceItem device;
	
	protected TemperatureUnitListener listener = null;
	
	protected Point scrollOffset = new Point();
	
	protected float lastTouchX = 0;
	
	protected float lastTouchY = 0;
	
	protected int timeOffset = 0;
	
	protected long startTime;
	
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement TemperatureUnitListener, or this cast throws
		// ClassCastException.
		listener = (TemperatureUnitListener) activity;
	}
	
	@Override
	protected void initViews() {
	}
	
	public void refresh() {
	}
	
	@Override
	protected void onViewReady(Bundle saveInstanceState) {
		
	}
	
}
