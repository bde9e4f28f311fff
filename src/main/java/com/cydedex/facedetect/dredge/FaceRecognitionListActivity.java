/*
 * Shows the face-recognition devices passed in the intent and lets the user turn face recognition
 * on or off per device, or open a web page for a device. A toggle goes from FaceRecognitionAdapter
 * to FaceSwitchHandler. The handler posts the device's physical_id and the new value to the AI
 * host. On success it sends event 410 and stores the value in the list item. The adapter and both
 * handlers share the list field and index it by row position.
 */
package com.cydedex.facedetect.dredge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.cydedex.AppResources;
import com.cydedex.data.DataResponse;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.recycle.MyRecyclerView;
import com.cydedex.ui.fragment.WebLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.api.DeviceApi;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.DialogUtils;
import app.util2.ToastUtils;

/**
 * 开通“人脸识别”功能
 */
public class FaceRecognitionListActivity extends BaseActivity2 {
    private MyRecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private LinearLayout contentLayout;
    /**
     * Replaced in initViewsAndEvents by the intent extra, which can be null.
     */
    private List unregisteredList = new ArrayList<>();
    private FaceRecognitionAdapter adapter;
    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(AppResources.layout.activity_face_recognition_list);
        setTitle(AppResources.string.txt_face_recognition_supported_devices);
        // Has to come before initView, because the adapter is built from this list.
        unregisteredList = (List) getIntent().getSerializableExtra("extra_un_registered_list");
        initView();
    }

    private void initView() {
        emptyLayout = findViewById(AppResources.id.llt_no);
        contentLayout = findViewById(AppResources.id.llt_have);
        recyclerView = findViewById(AppResources.id.lv_face_recognition_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new FaceRecognitionAdapter(mContext, unregisteredList, new FaceSwitchHandler(), AppResources.layout.item_face_recognition_un_reister);
        // Set before setAdapter, because the adapter passes this field's value when each row is
        // bound.
        adapter.setClickListener(new ItemClickListener());
        recyclerView.setAdapter(adapter);
        // A null or empty list switches to the empty layout. Otherwise both layouts keep the
        // visibility set in the layout file.
        if (unregisteredList == null || unregisteredList.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The position tag picks the device, and that device's physical_id goes to
            // WebLauncher.
            int position = (int) v.getTag(AppResources.string.recyclerview_position);
            WebLauncher.openPrefixedUrl(mContext, ((DataResponse.FaceQueryData.FaceDevice) unregisteredList.get(position)).getPhysical_id());
        }
    }

    private class FaceSwitchHandler implements FaceRecognitionAdapter.SwitchListener {

        @Override
        public void onSwitchChanged(int position, int check) {
            // Kept in a field so the HTTP callback can dismiss it.
            loadingDialog = DialogUtils.showDefaultLoadingDialog(FaceRecognitionListActivity.this);
            HashMap map = new HashMap();
            // The body holds the toggled device's physical_id and faceswitch set to check; for
            // example, enabling row 0 sends row 0's physical_id with faceswitch 1.
            map.put("physical_id", ((DataResponse.FaceQueryData.FaceDevice) unregisteredList.get(position)).getPhysical_id());
            map.put("faceswitch", check);
            DeviceApi.postWithParams(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceSwitchPath, map, new HttpRequestManager.OnHttpResultListener() {
                @Override
                public void onHttpResult(int errorCode, JSONObject data) {
                    // Dismissed before the result is checked, so it closes on both success and
                    // failure.
                    loadingDialog.dismiss();
                    if (ErrorCodes.isSuccess(errorCode)) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("POSITION", position);
                        bundle.putInt("CHECK", check);
                        // Event 410 carries POSITION and CHECK in a bundle and goes out through
                        // NavigationHelper.openPlayer before the list item is updated.
                        NavigationHelper.openPlayer(new EventMessage(410, bundle));
                        ((DataResponse.FaceQueryData.FaceDevice) unregisteredList.get(position)).setFaceswitch(check);
                        // A check of 1 shows the enabled toast, and any other value shows the
                        // disabled toast.
                        ToastUtils.showShortToastRes(check == 1 ? AppResources.string.txt_face_recognition_enabled : AppResources.string.txt_face_recognition_disabled);
                    } else {
                        // On failure the list item's faceswitch keeps its previous value.
                        ToastUtils.showShortToast(ErrorCodes.getErrorMessage(errorCode));
                    }
                }
            });
        }
    }
}
