/*
 * Shows a fixed layout for the manual night-light mode, inflating it once and returning the same
 * view from every onCreateView call.
 */
package app.light.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cydedex.AppResources;

public class ManualNightLightFragment extends Fragment {

    private View rootView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(AppResources.layout.fragment_night_light_set_manual, null);
        }
        return rootView;
    }
}
