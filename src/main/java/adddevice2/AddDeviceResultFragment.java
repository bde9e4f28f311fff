package adddevice2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;

/**
 * Final screen after the device list refresh succeeds in AddDeviceConnectFragment. The done button
 * and the toolbar's navigation icon both use onClick, which calls goBack whichever view was
 * pressed.
 */
public class AddDeviceResultFragment extends BaseFragment implements View.OnClickListener {

    private LoadingBtn doneButton;

    public static Fragment newInstance() {
        return new AddDeviceResultFragment();
    }
    @Override
    protected void initLogic(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v) {
        goBack();
    }


    @Override
    protected void initView() {

        doneButton = (LoadingBtn) findView(AppResources.id.btn_done);
        doneButton.setOnClickListener(this);

        // toolbar comes from BaseFragment; this makes its navigation icon act like the done
        // button.
        toolbar.setNavigationOnClickListener(this);
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_add_device_result,null);
    }
}
