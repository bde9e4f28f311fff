/*
 * Shows one stored face profile and lets the user change it. The screen has the main photo, the
 * name, and a three-column grid of the profile's face image URLs. From here the user can replace
 * the photo, rename the profile, delete the whole profile, or delete selected grid images. The
 * DeviceFace read from the arguments in onCreate is shared state: initViews, the click handlers
 * and the network callbacks all read and update it. A new photo comes either from the camera
 * (request 2, then a crop as request 1, then an upload) or from the photo picker (request 8888,
 * whose first path goes to ImageCropFragment), and event 24 also delivers a local path for upload.
 * Successful changes are announced through NavigationHelper.openPlayer with event code 414 after a
 * delete or rename, or 407 after an upload.
 */
package app.cytelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.DataResponse.FaceQueryData.DeviceFace;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.FaceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.http.HttpRequestManager;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.settings.ImageCropFragment;
import app.util2.AppUtils;
import app.util2.DialogUtils;
import app.util2.PermissionHelper;
import app.util2.UrlUtils;

public class CyteLinFragment extends BaseFragment implements View.OnClickListener {

    private TextView titleText;
    private TextView saveButton;
    private DeviceFace deviceItem;
    private TextTextItemView nameItem;
    private TextView instanceCountText;
    private TextView deleteButton;
    private SimpleDraweeView faceImage;
    private RecyclerView faceRecyclerView;
    private TextView editButton;
    /**
     * True while the grid shows checkboxes. Only the Edit/Cancel button changes it, and every
     * change is followed by notifyDataSetChanged so each cell rebinds.
     */
    private boolean editMode = false;
    private CyteLinPopup facePopup;
    /**
     * prepareCameraUri sets both URIs to the same cache file. cameraUri is handed to the camera
     * app. cropUri is only used for its file path when the cropped image is uploaded.
     */
    private Uri cameraUri;
    private Uri cropUri;
    private FaceAdapter faceAdapter;
    /**
     * URLs the user has checked in edit mode. The tv_delete handler sends them, and they are
     * cleared on Cancel and after a successful bulk delete.
     */
    private List selectedUrls = new ArrayList();
    /**
     * initViews replaces this with the profile's own list and passes that same instance to
     * FaceAdapter, so removing entries here shrinks the grid.
     */
    private List faceUrls = new ArrayList();
    /**
     * Receives the two photo options that CyteLinPopup forwards, matched by view id.
     */
    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int i = view.getId();
            if (i == AppResources.id.ll_take_photo) {
                // Take Photo
                Logger.logDebugTagged("andy", "----ll_take_photo----");
                // The camera writes the full image into cameraUri rather than returning it. The
                // result comes back to onActivityResult as request 2.
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(cameraIntent, 2);

            } else if (i == AppResources.id.ll_choose_photo) {
                // Choose Photo
                Logger.logDebugTagged("andy", "----ll_choose_photo----");
                // Each denied bit leads to its own permission request, and both bits together lead
                // to the combined request. All of them use request code 1, which
                // onRequestPermissionsResult checks before it opens the picker; the picker opens
                // directly only when neither bit is set.
                int permissionDeny = PermissionHelper.getDeniedMask(getContext());
                if ((permissionDeny & 0x01) != 0 && (permissionDeny & 0x04) != 0) {
                    PermissionHelper.requestCameraStorageLocation(getActivity(), 1);
                } else if ((permissionDeny & 0x01) != 0) {
                    PermissionHelper.requestCamera(getActivity(), 1);
                } else if ((permissionDeny & 0x04) != 0) {
                    PermissionHelper.requestStoragePermission(getActivity(), 1);
                } else {
                    openPhotoPicker();
                }
            }
        }
    };
    /**
     * Loading dialog shared by deleteFace and deleteFaces. It is shown only when a request was
     * actually sent, and each callback dismisses it.
     */
    Dialog deleteDialog = null;
    /**
     * Number shown on the delete button. The checkbox listener raises and lowers it, and it is
     * reset to zero on Cancel and after a bulk delete.
     */
    private int selectedCount = 0;
    /**
     * Kept true while onBindViewHolder sets a checkbox from selectedUrls.
     */
    private boolean suppressCheckEvents = false;

    public CyteLinFragment() {
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findView(AppResources.id.common_toolbar_title);
        saveButton = (TextView) findView(AppResources.id.text_save);
        nameItem = (TextTextItemView) findView(AppResources.id.tti_name);
        instanceCountText = (TextView) findView(AppResources.id.tv_instance);
        deleteButton = (TextView) findView(AppResources.id.tv_delete);
        faceImage = (SimpleDraweeView) findView(AppResources.id.sd_face);
        faceRecyclerView = (RecyclerView) findView(AppResources.id.face_recyclerview);
        editButton = (TextView) findView(AppResources.id.tv_edit);
        deleteButton.setOnClickListener(this);
        saveButton.setOnClickListener(CyteLinFragment.this);
        faceImage.setOnClickListener(CyteLinFragment.this);

        // The stored photo URL gets a token added by UrlUtils and is decoded at 100x100.
        ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(deviceItem.getPhoto_url()), faceImage, 100, 100);
        nameItem.setOnClickListener(this);
        faceUrls = deviceItem.getFace_url();

        faceRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        faceRecyclerView.setItemAnimator(new DefaultItemAnimator());

        titleText.setText(AppResources.string.txt_facedectect_personal_profile_title);
        // The toolbar's save slot is relabelled as a red delete action. Its clicks (text_save)
        // delete the whole profile.
        saveButton.setText(AppResources.string.txt_facedectect_personal_profile_delete);
        saveButton.setTextColor(Color.RED);
        nameItem.setValueText(deviceItem.getFace_name());
        // "instance" is used for zero or one and "instances" otherwise, so a list of 3 reads "3
        // instances" and an empty list reads "0 instance".
        if (faceUrls.size() <= 1) {
            instanceCountText.setText(faceUrls.size() + " instance");
        } else {
            instanceCountText.setText(faceUrls.size() + " instances");
        }

        editButton.setOnClickListener(this);

        faceAdapter = new FaceAdapter(faceUrls, getContext());

        faceRecyclerView.setAdapter(faceAdapter);

        // Must run before the popup's camera option can be used, because that intent puts
        // cameraUri as the output target.
        prepareCameraUri();

    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(AppResources.layout.fragment_facedect_personal_profile, container, false);

        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceFace) serializeFromArguments("device_item");
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        if (i == AppResources.id.sd_face) {
            // A new popup is built on every tap of the main photo. It is anchored at the bottom
            // centre of ll_face_profile.
            facePopup = new CyteLinPopup(getContext(), popupClickListener);

            facePopup.setFocusable(true);
            facePopup.setOutsideTouchable(true);
            facePopup.setBackgroundDrawable(new BitmapDrawable());
            facePopup.showAtLocation((View) findView(AppResources.id.ll_face_profile), Gravity.BOTTOM
                            | Gravity.CENTER_HORIZONTAL
                    , 0, 0);

        } else if (i == AppResources.id.text_save) {
            String title = "Confirm delete this face?";
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Runs only for the confirm button. The request uses the profile's people
                        // id.
                        deleteFace(deviceItem.getPeople_id());

                    }
                }
            };

            DialogUtils.showConfirmDialog(getContext(), title, AppResources.string.cancel, AppResources.string.delete, listener);

        } else if (i == AppResources.id.tti_name) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("face_item", this.deviceItem);
            // Request code 8 routes the new name back through onActivityResult.
            startFragmentForResult(FaceEditNameFragment.class, bundle, 8);


        } else if (i == AppResources.id.tv_edit) {
            // The edit state is read from the button's own text: "Edit" enters selection mode and
            // "Cancel" leaves it.
            if (editButton.getText().toString().equals("Edit")) {
                editButton.setText("Cancel");
                editMode = true;
                faceAdapter.notifyDataSetChanged();
            } else {
                editButton.setText("Edit");
                editMode = false;
                // Leaving edit mode hides the delete button and drops the whole selection, so
                // re-entering starts with nothing checked.
                deleteButton.setVisibility(View.GONE);
                faceAdapter.notifyDataSetChanged();
                selectedCount = 0;
                selectedUrls.clear();

            }


        } else if (i == AppResources.id.tv_delete) {
            // At least one instance must remain. With 3 URLs and 3 selected the request is
            // refused, while 2 of 3 goes ahead.
            if (selectedUrls.size() >= faceUrls.size()) {
                AppUtils.showCenteredToast("keep at least one instance");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            for (String key : (List<String>) selectedUrls) {
                jsonArray.put(key);
            }
            // The selected URLs are sent as one JSON array string, e.g. ["u1","u2"].
            deleteFaces(jsonArray.toString());


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            // When the result has no intent or no data uri, the image is taken from cameraUri,
            // where the camera was told to write.
            Uri imageUri = cameraUri;
            if (intent != null) {
                imageUri = intent.getData() != null ? intent.getData() : cameraUri;
                Bitmap bitmap = intent.getParcelableExtra("data");
            }
            // Request 1 is the crop result. The crop wrote over the cache file, so that file's
            // path is uploaded.
            if (requestCode == 1) {
                uploadFacePhoto(deviceItem.getPeople_id(), cropUri.getPath());
            } else if (requestCode == 2) {
                // Request 2 is the camera result. The image is cropped to a 300x300 square, and
                // that crop comes back as request 1.
                cropImage(imageUri, 300, 300, 1);
            } else if (requestCode == 8) {
                // The rename screen returns the new name in the "result" extra. It is shown here
                // and also stored on deviceItem.
                String name = intent.getStringExtra("result");
                nameItem.setValueText(name);
                deviceItem.setFace_name(name);
            } else if (requestCode == 8888 && (intent != null) && intent.hasExtra("result")) {
                // The picker was limited to one photo, so only the first path is passed on to the
                // crop screen.
                List<String> photos = (List<String>) intent.getSerializableExtra("result");
                startFragment(ImageCropFragment.newInstance(photos.get(0)));

            }
        }

    }

    /**
     * Builds a square crop request that writes its output back over the input URI and returns no
     * bitmap (return-data false). The result therefore has to be read from the file. On Android N
     * and later the URI is a FileProvider content URI, so read and write grants are added for the
     * crop app. A null URI is only logged, and no activity is started.
     */
    private void cropImage(Uri uri, int outputX, int outputY, int requestCode) {

        if (uri == null) {
            Logger.logError("The uri is not exist.");
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Deletes the whole profile. On success it broadcasts event 414 and closes this screen; on
     * failure it shows a toast and stays open.
     */
    private void deleteFace(String id) {

        // The return value tells whether the request was sent, and the loading dialog is shown
        // only in that case.
        boolean requestSent = FaceApi.deleteByPeopleId(0, id, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                // The dialog is dismissed before the result is checked, so it closes on both
                // success and failure.
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(result)) {
                    EventMessage msg = new EventMessage();
                    msg.what = 414;
                    NavigationHelper.openPlayer(msg);
                    CyteLinFragment.this.closeFragment();
                } else {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.txt_facedectect_personal_profile_delete_fail);
                }
            }
        });
        if (requestSent) {
            if (deleteDialog == null || !deleteDialog.isShowing()) {
                deleteDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 1, from the choose-photo branch, is handled. Any single denied entry
        // blocks the picker. An empty grantResults array never clears allGranted, so it opens the
        // picker.
        if (requestCode == 1) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                openPhotoPicker();
            }
        }
    }

    private void openPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(getActivity());
        // One photo at most, with a camera tile inside the picker. The selection returns as
        // request 8888.
        intent.setPhotoCount(1);
        intent.setShowCamera(true);
        startActivityForResult(intent, 8888);
    }

    private void prepareCameraUri() {

        // One fixed file in the external cache is reused for every capture and crop. It is created
        // empty if it is missing, and an IOException is only printed.
        File outputImage = new File(getActivity().getExternalCacheDir() + "/FaceHeadPic.jpg");
        if (!outputImage.exists()) {
            try {
                outputImage.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // From Android N the camera app gets a FileProvider content URI, while cropUri stays a
        // file URI so its path can be read for upload. On older versions both fields are the same
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(getActivity(), AppUtils.getPackageName() + ".provider", outputImage);
            cropUri = Uri.fromFile(outputImage);
        } else {
            cropUri = cameraUri = Uri.fromFile(outputImage);
        }

    }

    /**
     * On success the local file is shown at once if it exists and is non-empty. The "url" returned
     * by the server is then stored on deviceItem and broadcast as event 407 with deviceItem
     * attached. A missing "url" is only printed, so the new image still shows but nothing is
     * broadcast.
     */
    private void uploadFacePhoto(String id, final String photoPath) {
        FaceApi.uploadPeoplePhoto(id, photoPath, new HttpRequestManager.OnHttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject jsonObject) {

                if (ErrorCodes.isSuccess(code)) {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.txt_facedectect_personal_profile_uploadpthoto_sucess);
                    File file = new File(photoPath);
                    if (file.exists() && file.length() != 0) {
                        Uri uri = Uri.fromFile(file);
                        faceImage.setImageURI(uri);
                        try {
                            String photo_url = jsonObject.getString("url");
                            deviceItem.setPhoto_url(photo_url);
                            EventMessage msg = new EventMessage();
                            msg.what = 407;
                            msg.obj = deviceItem;
                            NavigationHelper.openPlayer(msg);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                } else {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.txt_facedectect_personal_profile_uploadpthoto_fail);
                }
            }
        });
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        // Event 24 carries a local image path as its object. That path is uploaded for this
        // profile.
        if (msg.what == 24) {
            String photoPath = (String) msg.obj;
            uploadFacePhoto(deviceItem.getPeople_id(), photoPath);
        }
    }

    /**
     * The argument is the JSON array string built in onClick, not a single id. Success and failure
     * are handled like deleteFace, except that this screen stays open.
     */
    public void deleteFaces(String id) {
        boolean requestSent = FaceApi.deleteFacesByUrl(id, new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int result) {
                if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                }
                if (ErrorCodes.isSuccess(result)) {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.txt_facedectect_personal_profile_delete_sucess);
                    // Removes from the list shared with the adapter, so the grid shrinks. The
                    // count text uses the same singular rule as initViews.
                    faceUrls.removeAll(selectedUrls);
                    faceAdapter.notifyDataSetChanged();
                    selectedCount = 0;
                    selectedUrls.clear();
                    if (faceUrls.size() <= 1) {
                        instanceCountText.setText(faceUrls.size() + " instance");
                    } else {
                        instanceCountText.setText(faceUrls.size() + " instances");
                    }
                    // selectedCount was reset just above, so the label becomes "Delete 0 face".
                    if (selectedCount <= 1) {
                        deleteButton.setText("Delete " + selectedCount + " face");
                    } else {
                        deleteButton.setText("Delete " + selectedCount + " faces");
                    }
                    EventMessage msg = new EventMessage();
                    msg.what = 414;
                    NavigationHelper.openPlayer(msg);

                } else {
                    AppUtils.showShortToastRes(com.cydedex.AppResources.string.txt_facedectect_personal_profile_delete_fail);
                }
            }
        });
        if (requestSent) {
            if (deleteDialog == null || !deleteDialog.isShowing()) {
                deleteDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }
    }


    /**
     * Holds the fragment's faceUrls instance rather than a copy. It reads editMode, editButton and
     * selectedUrls directly from the enclosing fragment.
     */
    public class FaceAdapter extends RecyclerView.Adapter {

        private List faces;
        private Context context;

        public FaceAdapter(List faces, Context context) {
            this.faces = faces;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            FaceViewHolder photoViewHolder = new FaceViewHolder(View.inflate(
                    CyteLinFragment.this.getActivity(), AppResources.layout.item_face_dectecd_profile, null));
            return photoViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FaceViewHolder faceViewHolder = (FaceViewHolder) holder;
            ImageLoader.setViewImage(UrlUtils.buildUrlWithToken((String) faces.get(position)), faceViewHolder.faceImageView, 100, 100);
            // INVISIBLE rather than GONE keeps each cell the same size in both modes.
            faceViewHolder.faceCheckBox.setVisibility(editMode == true ? View.VISIBLE : View.INVISIBLE);
            // In edit mode every bind sets the box from selectedUrls. A recycled holder still has
            // the previous listener at this point, and suppressCheckEvents stops it from changing
            // the selection.
            if (editButton.getText().toString().equals("Cancel")) {
                suppressCheckEvents = true;
                faceViewHolder.faceCheckBox.setChecked(selectedUrls.contains(faces.get(position)));
            }
            // The listener captures the position of this bind. Its selection changes go to the
            // fragment's shared selectedUrls and selectedCount.
            faceViewHolder.faceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (suppressCheckEvents) {
                        return;
                    }
                    // Checking a cell adds its URL and raises the count, so one check reads
                    // "Delete 1 face" and two read "Delete 2 faces".
                    if (isChecked) {
                        selectedUrls.add(faces.get(position));
                        selectedCount = selectedCount + 1;
                        deleteButton.setVisibility(View.VISIBLE);
                        if (selectedCount <= 1) {
                            deleteButton.setText("Delete " + selectedCount + " face");
                        } else {
                            deleteButton.setText("Delete " + selectedCount + " faces");
                        }

                    } else if (suppressCheckEvents) {
                        return;
                    } else {
                        selectedCount = selectedCount - 1;
                        deleteButton.setVisibility(View.VISIBLE);
                        if (selectedCount <= 1) {
                            deleteButton.setText("Delete " + selectedCount + " face");
                        } else {
                            deleteButton.setText("Delete " + selectedCount + " faces");
                        }
                        // Every entry equal to this cell's URL is collected first and then removed
                        // with removeAll. Removing inside the for-each loop would throw
                        // ConcurrentModificationException.
                        List arrayList = new ArrayList();
                        List<String> tempFolders = selectedUrls;
                        for (String folder : tempFolders) {
                            if (folder.equals(faces.get(position))) {
                                arrayList.add(folder);
                            }
                        }

                        selectedUrls.removeAll(arrayList);

                    }

                }
            });
            // Cleared after the new listener is attached, so later taps by the user reach it.
            suppressCheckEvents = false;
        }

        @Override
        public int getItemCount() {
            return faces.size();
        }

        @Override
        public long getItemId(int position) {
            // Item ids are the positions themselves.
            return position;
        }

        /**
         * Looks up the image, checkbox and root views once per inflated cell, so binds do not
         * search the layout again.
         */
        private class FaceViewHolder extends RecyclerView.ViewHolder {
            private SimpleDraweeView faceImageView;
            private RelativeLayout rootLayout;
            private CheckBox faceCheckBox;

            public FaceViewHolder(View itemView) {
                super(itemView);
                faceImageView = itemView.findViewById(AppResources.id.simpleDV);
                faceCheckBox = itemView.findViewById(AppResources.id.cb);
                rootLayout = itemView.findViewById(AppResources.id.rlroot);

            }
        }

    }
}
