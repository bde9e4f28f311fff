package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;

/**
 * Tab 0 (light_mode 0) of RepeaterNightLightSetFragment: in manual mode the night light is switched
 * by hand, so the page has nothing to set and reports no mode change.
 */
public class RepeaterNightLightSetManualFragment extends RepeaterNightLightSetModeBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_night_light_set_manual, container, false);
    }
}
