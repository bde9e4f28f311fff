/*
 * Settings screen for automatic image loading, backed by ImagePrefs. One row shows the chosen
 * default load type, stored as an index into the image_load_default_type string array, and opens a
 * list dialog to change it. The other row's switch stores whether images load when not on Wi-Fi.
 * initViews binds the rows and initData then fills and wires them, so initViews must run first.
 */
package app.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppResources;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import app.prefs.ImagePrefs;

/**
 * Description :照片自动加载设置
 */

public class ImageLoadFragment extends com.cydedex.library.base.BaseFragment implements View.OnClickListener {

    private TextTextItemView imageLoadTypeItem;
    private TextTextItemView imageLoadNotWifiItem;
    private LoadingSwitch loadImageNotWifiSwitch;

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(AppResources.string.setting_image_load);
        // Defaults to index 3 when nothing is stored; the index goes straight into the array, so
        // the array needs at least four entries.
        int index = ImagePrefs.getImageInt("default_image_load_type", 3);
        String [] types = getResources().getStringArray(AppResources.array.image_load_default_type);
        imageLoadTypeItem.setValueText(types[index]);
        imageLoadTypeItem.setOnClickListener(this);
        // Defaults to true; the switch uses state 1 for on and 0 for off.
        boolean loadImage = ImagePrefs.getImageBoolean("load_image_not_wifi",true);
        loadImageNotWifiSwitch.setSwitchState(loadImage ? 1 : 0);
        loadImageNotWifiSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int state) {
                // Writes on each change, with no confirm step.
                ImagePrefs.putImageBoolean("load_image_not_wifi",state == 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.id.item_image_load_type) {
            new AlertDialog.Builder(getContext())
                    .setTitle(AppResources.string.setting_image_load_default_type)
                    .setItems(getResources().getStringArray(AppResources.array.image_load_default_type), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped position in the same array, so storing it keeps
                            // the index in step with the lookup in initData.
                            ImagePrefs.putImageInt("default_image_load_type",which);
                            String[] types = getResources().getStringArray(AppResources.array.image_load_default_type);
                            imageLoadTypeItem.setValueText(types[which]);
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void initViews() {
        imageLoadTypeItem = findViewById(AppResources.id.item_image_load_type);
        imageLoadNotWifiItem = ((TextTextItemView) findViewById(AppResources.id.item_image_load_not_wifi));
        // The switch is taken from the row item itself rather than looked up by id.
        loadImageNotWifiSwitch = imageLoadNotWifiItem.getLoadingSwitchView();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.setting_fragment_image_load, null);
    }
}
