/*
 * Settings screen with one switch that reads and writes the key_is_mode_debug flag in DecodePrefs
 * and shows the stored value on open, with off as the default. Opening the screen also stores
 * key_is_mode_vertify as true.
 */
package com.cydedex.ui.settings.test;

import android.os.Bundle;
import android.view.View;

import app.prefs.DecodePrefs;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class TestModeActivity extends BaseActivity {

    private TextTextItemView testModeItemView;

    private LoadingSwitch modeSwitch;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.test_mode_activity);
        setTitle("测试模式");
        DecodePrefs.putDecodeBoolean("key_is_mode_vertify", true);
        testModeItemView = findViewById(R.id.item_testmode);
        modeSwitch = testModeItemView.getLoadingSwitchView();
        modeSwitch.setOnCheckedChangedListener(modeSwitchListener);
        boolean mode = DecodePrefs.getDecodeBoolean("key_is_mode_debug", false);
        // LoadingSwitch takes an int state, where 1 is on and 0 is off; this matches the state==1
        // test in the listener.
        modeSwitch.setSwitchState(mode?1:0);
    }

    private LoadingSwitch.OnCheckedChangedListener modeSwitchListener = new  LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int state) {
            // Callbacks from any view other than modeSwitch are ignored. State 1 stores true and
            // any other state stores false.
            if (view == modeSwitch) {
                DecodePrefs.putDecodeBoolean("key_is_mode_debug", state==1);
            }
        }
    };
}
