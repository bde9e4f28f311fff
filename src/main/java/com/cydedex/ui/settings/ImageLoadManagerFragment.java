/*
 * Edits two image-loading preferences stored in ImageProfile: the default load type, kept as an
 * index into the image_load_default_type string array, and whether images load when not on Wi-Fi.
 * Both are read when the fragment is set up and written at once on every change, with no save
 * step.
 */
package com.cydedex.ui.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.helper.ImageProfile;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.fragment.StandardFragment;

public class ImageLoadManagerFragment extends StandardFragment implements View.OnClickListener {

    private TextTextItemView mItemDefaultType;
    private TextTextItemView mItemNotWifi;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_setting_image_load, null);
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The base initView and initFragment still run before this class's own setup.
        super.initView(view, savedInstanceState);
        mItemDefaultType = view.findViewById(R.id.item_image_load_type);
        mItemNotWifi = view.findViewById(R.id.item_image_load_not_wifi);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        setTitle(R.string.setting_image_load);
        // The stored index picks the label from the array, defaulting to 3 when nothing has been
        // stored yet, so any stored value must be a valid index into that array.
        mItemDefaultType.setValueText(getResources().getStringArray(R.array.image_load_default_type)[ImageProfile.readInt("default_image_load_type", 3)]);
        mItemDefaultType.setOnClickListener(this);

        // Defaults to true, meaning images load off Wi-Fi unless the user has turned this off.
        final boolean bLoad = ImageProfile.readBool("load_image_not_wifi", true);
        mItemNotWifi.setSwitchState(bLoad ? 1 : 0);
        mItemNotWifi.setOnSwitchListener(new LoadingSwitch.OnSwitchListener() {
            @Override
            public void onSwitchClick(View view, int state) {
                // The reported state is inverted: state 1 stores false and shows 0, and any other
                // state stores true and shows 1, so the switch always matches the stored value.
                boolean load = state != 1;
                ImageProfile.writeBool("load_image_not_wifi", load);
                mItemNotWifi.setSwitchState(load ? 1 : 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.item_image_load_type:
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.setting_image_load_default_type)
                        .setItems(getResources().getStringArray(R.array.image_load_default_type), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position tapped in the same array that is shown, so
                                // the stored value stays a valid index for the lookup above.
                                ImageProfile.writeInt("default_image_load_type", which);
                                mItemDefaultType.setValueText(getResources().getStringArray(R.array.image_load_default_type)[which]);
                            }
                        }).create().show();
                break;
        }
    }
}
