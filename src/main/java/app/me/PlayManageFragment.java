/*
 * Screen with one switch that stores whether playback uses the gyroscope in a player preference;
 * onInitData shows the stored value and both handlers write it back.
 */
package app.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.prefs.PlayerPrefs;

/**
 * 播放管理
 */
public class PlayManageFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener {
    private TextTextItemView gyroItem;
    private LoadingSwitch gyroSwitch;

    @Override
    protected void onInitData(Bundle bundle) {
        setTitle(AppResources.string.setting_play_mgr);
        // A missing preference counts as on.
        boolean useGyro = PlayerPrefs.getPlayerBoolean("use_gyroscope", true);
        gyroSwitch.setState(useGyro ? 1 : 0);

    }

    /**
     * Receives the switch's current state and flips it, 1 to 0 and anything else to 1, before
     * storing the result.
     */
    @Override
    public void onSwitchClick(View view, int state) {
        if (view == gyroSwitch) {
            int nstate = state == 1 ? 0 : 1;
            gyroSwitch.setState(nstate);
            PlayerPrefs.putPlayerBoolean("use_gyroscope", nstate != 0);
        }
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.setting_fragment_play_manage, null);
    }

    @Override
    protected void initViews() {
        gyroItem = (TextTextItemView) findView(AppResources.id.item_gyro);

        gyroSwitch = gyroItem.getLoadingSwitchView();


        gyroSwitch.setOnCheckedChangedListener(gyroListener);


    }

    /**
     * Gets the new state after the change, so it stores it as is, with state 1 meaning on.
     */
    LoadingSwitch.OnCheckedChangedListener gyroListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(View view, int state) {
            boolean isOpened = state == 1;
            if (view == gyroSwitch) {
                PlayerPrefs.putPlayerBoolean("use_gyroscope", isOpened);
            }
        }
    };
}
