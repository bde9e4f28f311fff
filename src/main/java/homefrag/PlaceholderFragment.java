/*
 * Shows a fixed layout with no data loading and no view setup. newInstance builds it without
 * arguments, and createView inflates fragment_c with no parent view.
 */
package homefrag;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;

public class PlaceholderFragment extends BaseFragment {


    public static PlaceholderFragment newInstance()
    {
        return new PlaceholderFragment();
    }


    @Override
    protected void initData(Bundle savedInstanceState) {

    }


    @Override
    protected void initViews() {
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_c, null);
    }

}
