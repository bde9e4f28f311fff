/*
 * Shows the fixed switch layout only; data loading and argument handling do nothing, so the
 * fragment keeps no state besides the inflated root view.
 */
package app.light.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class SwitchFragment extends BaseFragment {

    private View rootView;

    @Override
    protected void loadData() {

    }

    @Override
    protected void initData(Bundle bundle) {

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_switch, container, false);
        return rootView;
    }
}
