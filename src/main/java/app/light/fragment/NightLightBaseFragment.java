/*
 * Base for the night-light mode pages. It reads a Serializable from the arguments and holds a
 * listener that hands an updated device item back to the hosting page.
 */
package app.light.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.cydedex.data.device.DeviceItem;

import java.io.Serializable;

public class NightLightBaseFragment extends Fragment {

    protected NightLightListener listener = null;

    public void setListener(NightLightListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when there are no arguments or the key is missing.
     */
    protected Serializable serializeFromArguments(String key)
    {
        Bundle config = getArguments();
        if (config != null && config.containsKey(key))
            return config.getSerializable(key);
        return null;
    }

    public interface NightLightListener {

        void setDeviceItem(DeviceItem deviceItem);

    }
}
