package app.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.activity.StandardActivity;

import app.settings.ImageLoadFragment;
import app.settings.PasswordResetFragment;
import app.settings.PushNotifyFragment;

/**
 * Me > Settings: the list of app settings. Each row opens its page in StandardActivity.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_app_settings, null);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_app_settings);
        int[] rows = {R.id.item_notification_manage, R.id.item_push_notify, R.id.item_play_manage,
                R.id.item_image_load, R.id.item_two_factor_auth, R.id.item_change_password, R.id.item_about};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Class<?> page = null;
        if (id == R.id.item_notification_manage) {
            page = NotificationManageFragment.class;
        } else if (id == R.id.item_push_notify) {
            page = PushNotifyFragment.class;
        } else if (id == R.id.item_play_manage) {
            page = PlayManageFragment.class;
        } else if (id == R.id.item_image_load) {
            page = ImageLoadFragment.class;
        } else if (id == R.id.item_two_factor_auth) {
            page = AuthFragment.class;
        } else if (id == R.id.item_change_password) {
            page = PasswordResetFragment.class;
        } else if (id == R.id.item_about) {
            page = AboutFragment.class;
        }
        if (page != null) {
            StandardActivity.start(getActivity(), page);
        }
    }
}
