/*
 * Settings screen with one switch controlling the "run_after_exit" flag in DecodePrefs, which
 * defaults to true. initViews binds the row and its switch; initData then shows the stored state
 * and writes every change back.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.prefs.DecodePrefs;

/********************************************************
 * 消息推送设置
 *******************************************************/
public class PushNotifyFragment extends BaseFragment {
    private TextTextItemView pushSwitchItem;
    private LoadingSwitch pushSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.title_msg_push);
        boolean pushSwitchFlag = DecodePrefs.getDecodeBoolean("run_after_exit",true);
        // State 1 means on and 0 off; it is set through the row item, while the listener goes on
        // the switch taken from that same item.
        pushSwitchItem.setSwitchState(pushSwitchFlag?1:0);
        pushSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View switchView, int state) {
                // Saved on each change, with no confirm step.
                DecodePrefs.putDecodeBoolean("run_after_exit",state == 1);
            }
        });
    }

    @Override
    protected void initViews() {
        // initData uses this field and pushSwitch, so initViews must run before it.
        pushSwitchItem = ((TextTextItemView) findViewById(AppResources.id.item_msg_push_switch));
        pushSwitch = pushSwitchItem.getLoadingSwitchView();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.setting_fragment_msg_push_manage, null);
    }
}
