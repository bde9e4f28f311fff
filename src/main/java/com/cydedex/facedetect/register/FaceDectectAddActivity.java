/*
 * Lists face members not yet registered in a three-column grid and lets the user open
 * FaceSelectActivity for one of them or delete all of their faces. The DataResponse from the
 * intent extra "data" feeds the grid adapter. It is also passed on, with the tapped position, to
 * FaceSelectActivity. The menu item added in onPrepareOptionsMenu leads, after a confirm dialog,
 * to clearFaces. clearFaces sends every face id to FaceApi.deleteFace, and on success it posts
 * event 409 and closes. The screen also closes when event 408 arrives on the event bus.
 */
package com.cydedex.facedetect.register;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.DataResponse;
import com.cydedex.library.base.BaseActivity;

import java.util.List;

import org.json.JSONArray;

import app.api.FaceApi;
import app.api.MomentCallbacks;
import app.http.ErrorCodes;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.UrlUtils;

public class FaceDectectAddActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Must be present in the intent, because initView, onOptionsItemSelected and clearFaces all
     * call getData() on it.
     */
    private DataResponse faceData;
    private FaceGridAdapter faceAdapter;
    /**
     * Shown by clearFaces and dismissed in its delete callback.
     */
    private Dialog loadingDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        initView();
    }

    @Override
    protected boolean isBindEventBusHere() {
        // Registers this screen for events so that onEventComming receives them.
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        // Only event 408 closes this screen; every event still reaches the base handler first.
        if (event.what == 408) {
            finish();
        }
    }

    private void initView() {
        // The content view is set here rather than in initViewsAndEvents, so this call must come
        // before the findViewById below.
        setContentView(AppResources.layout.activity_facedetect_add);
        setTitle(AppResources.string.txt_face_recognition_register);
        faceData = (DataResponse) getIntent().getSerializableExtra("data");
        recyclerView = findViewById(AppResources.id.mRc_Face);
        // Three columns; onBindViewHolder sizes each cell to a third of the screen width.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        faceAdapter = new FaceGridAdapter(faceData.getData().getNoregfacemember());
        recyclerView.setAdapter(faceAdapter);
        // Set after setAdapter, which still works because the adapter reads this field when a cell
        // is tapped, not when it is bound.
        faceAdapter.setItemClickListener(new OnFaceItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent it = new Intent(FaceDectectAddActivity.this, FaceSelectActivity.class);
                // The whole response plus the tapped grid position are passed on, not the single
                // member.
                it.putExtra("data", faceData);
                it.putExtra("position", position);
                startActivity(it);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 3 is the one added in onPrepareOptionsMenu. When recognitionnum is 0, that item
        // falls through to the superclass and no dialog shows.
        if (faceData.getData().getRecognitionnum() != 0 && item.getItemId() == 3) {
            DialogUtils.showAlertDialogResDefault(FaceDectectAddActivity.this, AppResources.string.dlg_face_recognition_clear, AppResources.string.cancel,
                    AppResources.string.txt_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button starts the deletion; any other button does
                            // nothing here.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                clearFaces();
                            }
                        }
                    });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu.NONE serves as both group id and order, and the item id is the fixed 3 matched in
        // onOptionsItemSelected.
        int order = Menu.NONE;
        MenuItem item = menu.add(order, 3, order, getString(AppResources.string.txt_face_recognition_clear));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    public void clearFaces() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
        // Not cancelable, so it stays up until the delete callback dismisses it.
        loadingDialog.setCancelable(false);
        JSONArray array = new JSONArray();
        List<DataResponse.FaceQueryData.FaceMember> list = faceData.getData().getNoregfacemember();
        // Flattens every member's face ids into one array; for example, members with ids [a, b]
        // and [c] give ["a","b","c"], which is sent as a single JSON string.
        for (DataResponse.FaceQueryData.FaceMember member : list) {
            for (String faceId : member.getFace_id()) {
                array.put(faceId);
            }
        }
        FaceApi.deleteFace(array.toString(), new MomentCallbacks.ResultListener() {
            @Override
            public void onResult(int errorCode) {
                loadingDialog.dismiss();
                if (ErrorCodes.isSuccess(errorCode)) {
                    showToast(getString(AppResources.string.tip_operation_success));
                    // Event 409 goes out through NavigationHelper.openPlayer before this screen
                    // finishes.
                    NavigationHelper.openPlayer(new EventMessage(409));
                    finish();
                } else {
                    // On failure the screen stays open and shows the error text.
                    showToast(ErrorCodes.getErrorMessage(errorCode));
                }
            }
        });
    }

    /**
     * Holds the member list passed in; the row count and each view type are read straight from it.
     */
    class FaceGridAdapter extends RecyclerView.Adapter {
        private List faces;
        private OnFaceItemClickListener itemClickListener;

        public FaceGridAdapter(List faces) {
            this.faces = faces;
        }

        @Override
        public int getItemCount() {
            return faces.size();
        }

        /**
         * The type is the number of face URLs capped at 3. One or two URLs give types 1 or 2,
         * three or more give 3, and no URLs give type 0.
         */
        @Override
        public int getItemViewType(int position) {
            int len = ((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().size();
            if (len < 3) {
                return len;
            }
            return 3;

        }

        public void setItemClickListener(OnFaceItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // A new listener on each bind captures this position and calls itemClickListener when
            // tapped, so that field must be set before the first tap.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(position);
                }
            });

            int type = getItemViewType(position);
            // Integer division; for example, a 1080-pixel-wide screen gives square cells of 360 by
            // 360.
            int width = DisplayUtil.getScreenWidth(FaceDectectAddActivity.this) / 3;
            if (type == 1) {
                OneFaceViewHolder faceHolder = (OneFaceViewHolder) holder;
                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = width;
                params.height = width;
                faceHolder.rootLayout.setLayoutParams(params);
                // A one-URL member shows only its first face.
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(0)), faceHolder.image0);

            } else if (type == 2) {
                TwoFaceViewHolder faceHolder = (TwoFaceViewHolder) holder;

                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = width;
                params.height = width;

                faceHolder.rootLayout.setLayoutParams(params);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(0)), faceHolder.image0);
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(1)), faceHolder.image1);

            } else {
                // Types 0 and 3 both land here with a ThreeFaceViewHolder. A member with no face
                // URLs gets a sized cell with no images.
                ThreeFaceViewHolder faceHolder = (ThreeFaceViewHolder) holder;

                ViewGroup.LayoutParams params = faceHolder.rootLayout.getLayoutParams();
                params.width = width;
                params.height = width;

                faceHolder.rootLayout.setLayoutParams(params);
                // Keeps type 0 out, since get(0) on an empty URL list would throw.
                if (type == 3) {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(0)), faceHolder.image0);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(1)), faceHolder.image1);
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(((DataResponse.FaceQueryData.FaceMember) faces.get(position)).getFace_url().get(2)), faceHolder.image2);
                }

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Mirrors getItemViewType: types 1 and 2 get their own layouts, and every other type
            // (0 and 3) uses the three-image layout, which matches the casts in onBindViewHolder.
            if (viewType == 1) {
                return new OneFaceViewHolder(View.inflate(FaceDectectAddActivity.this, AppResources.layout.item_face_dectecd_type0, null));
            } else if (viewType == 2) {
                return new TwoFaceViewHolder(View.inflate(FaceDectectAddActivity.this, AppResources.layout.item_face_dectecd_type1, null));
            } else {
                return new ThreeFaceViewHolder(View.inflate(FaceDectectAddActivity.this, AppResources.layout.item_face_dectecd_type2, null));
            }
        }
    }

    /**
     * onBindViewHolder resizes rootLayout to a square.
     */
    class OneFaceViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image0;
        private RelativeLayout rootLayout;

        public OneFaceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(AppResources.id.root);
            image0 = itemView.findViewById(AppResources.id.mIv0);

        }
    }

    class TwoFaceViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image0, image1;
        private RelativeLayout rootLayout;

        public TwoFaceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(AppResources.id.root);
            image0 = itemView.findViewById(AppResources.id.mIv0);
            image1 = (SimpleDraweeView) itemView.findViewById(AppResources.id.mIv1);

        }
    }

    /**
     * Used for members with three or more face URLs and for those with none.
     */
    class ThreeFaceViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView image0, image1, image2;
        private RelativeLayout rootLayout;

        public ThreeFaceViewHolder(View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(AppResources.id.root);
            image0 = itemView.findViewById(AppResources.id.mIv0);
            image1 = (SimpleDraweeView) itemView.findViewById(AppResources.id.mIv1);
            image2 = (SimpleDraweeView) itemView.findViewById(AppResources.id.mIv2);

        }
    }

    /**
     * Receives the adapter position of the tapped grid cell.
     */
    public interface OnFaceItemClickListener {
        void onItemClick(int posion);
    }
}
