/*
 * Shows the face recognition screen. It posts a query with flag 7 to the AI host, parses the JSON
 * reply into a DataResponse, and uses it to fill three views: a row with the device count, a grid
 * of registered faces and a button counting unregistered faces. The fragment and FaceAdapter share
 * the same registeredMembers list, so refilling that list and notifying the adapter redraws the
 * grid. Event messages 407 to 414 either reload everything or patch the loaded state in place.
 * initData reads views and the adapter that initViews sets up.
 */
package facerecognition;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.google.gson.Gson;
import com.cydedex.AppResources;
import com.cydedex.data.DataResponse;
import com.cydedex.facedetect.dredge.FaceRecognitionListActivity;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import app.api.DeviceApi;
import app.cytelin.CyteLinFragment;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.http.UrlConfig;
import app.navigation.EventMessage;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.UrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FaceRecognitionFragment extends BaseFragment implements View.OnClickListener {

    private TextTextItemView deviceItem;
    /**
     * Sent whole to the list screen and indexed by the POSITION value of event 410.
     */
    private List<DataResponse.FaceQueryData.DeviceInfo> devices = new ArrayList<>();
    /**
     * FaceAdapter holds this same instance, so it is only cleared and refilled, never reassigned;
     * a new list would leave the grid showing stale items.
     */
    private List<DataResponse.FaceQueryData.DeviceFace> registeredMembers = new ArrayList<>();
    private FaceAdapter adapter;

    private GridView portraitGrid;
    private LoadingBtn addButton;
    private LinearLayout emptyLayout;
    /**
     * Stays null until the first successful response; the add button's handler checks for that.
     */
    private DataResponse faceData;
    /**
     * Side of each square grid cell in pixels, a quarter of the screen width: a 1080 px screen
     * gives 270.
     */
    private int itemSize;
    private Dialog loadingDialog;

    // Loads the devices and the registered / unregistered faces
    private void loadFaceData() {
        // A new dialog replaces the field on each call, and the callback dismisses it whatever the
        // result.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        HashMap<String, Object> params = new HashMap<>();
        params.put("flag", 7);
        DeviceApi.postWithParams(UrlConfig.HostType.HOST_TYPE_AI, UrlConfig.faceRecognitionPath, params, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject jsonObject) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(resultCode)) {
                    faceData = new Gson().fromJson(jsonObject.toString(), DataResponse.class);
                    devices.clear();
                    devices.addAll(faceData.getData().getDevlist());
                    // The plural string is used only for more than one device, so 0 or 1 device
                    // uses the _1 string and 3 devices use the plural one.
                    deviceItem.setValueText(String.format(getResources().getString(devices.size() > 1 ? AppResources.string.txt_face_recognition_device_num : AppResources.string.txt_face_recognition_device_num_1), devices.size()));

                    registeredMembers.clear();
                    List<DataResponse.FaceQueryData.DeviceFace> list = faceData.getData().getRegfacemember();
                    // A null or empty list hides the grid behind the empty layout.
                    // registeredMembers was already cleared, so the adapter count is 0 either way.
                    if (list != null && list.size() > 0) {
                        portraitGrid.setVisibility(View.VISIBLE);
                        emptyLayout.setVisibility(View.GONE);
                        registeredMembers.addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        portraitGrid.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    // the button is only shown while there are unregistered faces
                    if (faceData.getData().getNoregfacemember().size() != 0) {
                        addButton.setVisibility(View.VISIBLE);
                        // The unregistered count fills the label's format, so 3 waiting faces put
                        // 3 into the text.
                        addButton.setText(String.format(getResources().getString(AppResources.string.txt_face_recognition_unknown), faceData.getData().getNoregfacemember().size()));
                    } else
                        addButton.setVisibility(View.GONE);
                } else {
                    AppUtils.showShortToast(ErrorCodes.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void openRegisteredList() {
        Intent intent = new Intent(hostActivity, FaceRecognitionListActivity.class);
        // The cast compiles and runs because the backing ArrayList is Serializable.
        intent.putExtra("extra_un_registered_list", (Serializable) devices);
        startActivity(intent);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Before any response arrives the list is empty, so this shows 0 with the singular string
        // until loadFaceData updates it.
        deviceItem.setValueText(String.format(getResources().getString(AppResources.string.txt_face_recognition_device_num_1), devices.size()));
        loadFaceData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case AppResources.id.item_face_recognition:
                openRegisteredList();
                break;
            case AppResources.id.btn_add:
                //add faces
                if (faceData != null) {
                    Intent intent = new Intent(getActivity(), FaceDectectAddActivity.class);
                    // The whole response goes as an extra, so DataResponse must be Serializable or
                    // Parcelable for this putExtra to compile.
                    intent.putExtra("data", faceData);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    protected void initViews() {
        setTitle(AppResources.string.txt_face_recognition);
        emptyLayout = rootView.findViewById(AppResources.id.rl_empty_content);
        deviceItem = rootView.findViewById(AppResources.id.item_face_recognition);
        deviceItem.setOnClickListener(this);
        portraitGrid = (GridView) findView(AppResources.id.mGvPortrait);
        addButton = (LoadingBtn) findView(AppResources.id.btn_add);
        addButton.setOnClickListener(this);
        // four portraits per row
        itemSize = DisplayUtil.getScreenWidth(getContext()) / 4;
        adapter = new FaceAdapter(registeredMembers);
        portraitGrid.setAdapter(adapter);
    }

    @Override
    protected boolean isCanBack() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(AppResources.layout.fragment_face_recognition, null);
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        super.onEventMessage(msg);
        switch (msg.what) {
            // 408 and 414 both trigger a full reload from the server.
            case 408:
                loadFaceData();
                break;
            case 407:
                // 407 only replaces the photo URL of the first member whose people_id matches,
                // then redraws without a network call.
                DataResponse.FaceQueryData.DeviceFace face = (DataResponse.FaceQueryData.DeviceFace) msg.obj;
                for (int i = 0; i < registeredMembers.size(); i++) {
                    if (registeredMembers.get(i).getPeople_id().equals(face.getPeople_id())) {
                        registeredMembers.get(i).setPhoto_url(face.getPhoto_url());
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            case 410:
                Bundle bundle = (Bundle) msg.obj;
                // 410 sets the faceswitch of the device at POSITION (0 if the key is missing) to
                // the CHECK value. Nothing is redrawn here.
                devices.get(bundle.getInt("POSITION", 0)).setFaceswitch(bundle.getInt("CHECK"));
                break;
            case 414:
                loadFaceData();
                break;
            case 409:
                // 409 empties the unregistered list in place, so a later add tap passes faceData
                // with no unregistered faces, and it hides the button.
                faceData.getData().getNoregfacemember().clear();
                addButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Renders the list it is given. The fragment passes its own registeredMembers, so updates
     * appear after notifyDataSetChanged.
     */
    class FaceAdapter extends BaseAdapter {
        private List<DataResponse.FaceQueryData.DeviceFace> items;

        public FaceAdapter(List<DataResponse.FaceQueryData.DeviceFace> data) {
            super();
            items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Position doubles as the id, so ids are not stable across data changes.
            return i;
        }

        @Override
        public View getView(int p, View v, ViewGroup vp) {
            final ViewHolder holder;
            // Inflates and caches the holder only for a new cell; recycled cells reuse the holder
            // stored in their tag.
            if (v == null) {
                holder = new ViewHolder();
                v = View.inflate(getActivity(), AppResources.layout.item_face_dectecd_know, null);
                holder.portraitView = v.findViewById(AppResources.id.mIv_portrait);
                holder.nameText = v.findViewById(AppResources.id.mTv_name);
                holder.rootLayout = v.findViewById(AppResources.id.root);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // The size is set on every bind so new and recycled cells alike are itemSize squares.
            ViewGroup.LayoutParams params = holder.rootLayout.getLayoutParams();
            params.width = itemSize;
            params.height = itemSize;
            holder.rootLayout.setLayoutParams(params);
            final DataResponse.FaceQueryData.DeviceFace face = items.get(p);
            holder.nameText.setText(face.getFace_name());
            // The photo URL gets the token added before loading, and the image is requested at 100
            // by 100.
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(face.getPhoto_url()), holder.portraitView, 100, 100);
            // The listener is replaced on every bind, so a recycled cell opens its current face
            // through the final captured variable, not the one it showed before.
            holder.portraitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(hostActivity, StandardActivity2.class);
                    // StandardActivity2 is handed CyteLinFragment as the fragment class to show,
                    // with the tapped face as its data.
                    intent.putExtra("extra_fragment", CyteLinFragment.class);
                    intent.putExtra("device_item", face);
                    hostActivity.startActivity(intent);
                }
            });
            return v;
        }
    }

    /**
     * Holds the three child views found once per inflated cell, so rebinding skips findViewById.
     */
    class ViewHolder {
        SimpleDraweeView portraitView;
        TextView nameText;
        LinearLayout rootLayout;
    }
}
