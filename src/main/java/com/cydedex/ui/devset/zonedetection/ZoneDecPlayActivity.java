/*
 * Opens a landscape camera-play screen for one device and shows the detection area fragment in it,
 * in place of the usual play content. It overrides the inherited play-type switch so that every
 * switch builds that fragment with the current device and channel.
 */
package com.cydedex.ui.devset.zonedetection;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import app.ui.settings.DetectionAreaFragment;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.media.CameraPlayActivity;

public class ZoneDecPlayActivity extends CameraPlayActivity
{
	public static void launch(Context context, DeviceItem item)
	{
		Intent intent = new Intent(context, ZoneDecPlayActivity.class);
		intent.putExtra("device_item", item);
		intent.putExtra("play_type", 0);
		// FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Returns true without calling super, so the base class's menu preparation is skipped.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedState)
	{
		// The landscape request is made before the inherited onCreate runs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedState);
	}

	@Override
	public void switchPlayType(int type)
	{
		// The type is recorded, but the fragment below is always given play type 0, whatever type
		// was passed.
		playType = type;
		Fragment fragment = DetectionAreaFragment.newInstance(deviceItem);

		fragment.getArguments().putInt("play_type", 0);
		// The call state comes from the launching intent and defaults to 0 when absent.
		fragment.getArguments().putInt("call_state", getIntent().getIntExtra("call_state", 0));
		fragment.getArguments().putInt("dev_channel", channelIndex);
		showFragment(fragment);
	}
}
