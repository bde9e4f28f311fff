/*
 * Shows a fixed layout with no data loading and no view wiring. newInstance builds it without
 * arguments, and createView inflates fragment_b with no parent.
 */
package homefrag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class BlankFragment extends BaseFragment {

    public static BlankFragment newInstance()
    {
        return new BlankFragment();
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {

    }


    @Override
    protected void initViews() {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_b, null);
    }
}
