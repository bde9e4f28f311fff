/*
 * Settings screen for the home background picture and the location shown on the home page. A
 * horizontal row of five picture tiles highlights the index saved by ContactManager. Tapping one
 * of the first four stores it and posts event 416 through NavigationHelper. The last tile opens a
 * sheet to pick a gallery image or take a photo, and the returned bitmap is saved and marked as
 * picture type 5. The location row shows the city cached in UserPrefs, subject to GPS and
 * permission. Tapping it leads to location settings, a permission request or the map screen, and
 * event 417 replaces the shown address.
 */
package com.cydedex.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.util2.AppUtils;
import util2.ContactManager;
import app.util2.DialogUtils;
import app.util2.DisplayUtil;
import app.util2.PermissionHelper;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.actionsheet.ActionListSheet;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class HomeSettingActivity extends BaseActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    private RecyclerView picList;
    private PicAdapter picAdapter;
    private TextTextItemView locationView;
    private Uri cameraImageUri;
    /**
     * Tile position drawn as selected; loaded before the first bind and set to -1 after the photo
     * tile is tapped, which leaves no tile highlighted.
     */
    private int selectdIndex = 0;
    /**
     * Tile width in pixels, set in initView before the adapter exists, since each new view holder
     * reads it.
     */
    private int mItemWidth;

    /**
     * Checks run in order: GPS off shows the disabled text, missing permission shows unknown,
     * otherwise the cached city is shown, or unknown when none is saved.
     */
    public void refreshLocation() {
        if (!isGpsEnabled()) {
            locationView.setValueText(AppResources.string.txt_homesetting_location_disable);
            return;
        }

        if (!hasCoarseLocationPermission()) {
            locationView.setValueText(AppResources.string.txt_homesetting_location_unknow);
            return;
        }

        String cityDetail = UserPrefs.userPrefs().getUserString("key_google_map_city_detail", "");
        String strWeather = UserPrefs.userPrefs().getUserString("key_google_map_weather", "");
        if (!TextUtils.isEmpty(cityDetail)) {
            locationView.setValueText(cityDetail);
        } else {
            locationView.setValueText(AppResources.string.txt_homesetting_location_unknow);
        }

        if (!TextUtils.isEmpty(strWeather)) {

        }
    }

    /**
     * Gallery is listed first and camera second, so index 0 picks an image and index 1 takes a
     * photo; cancel and dismiss do nothing.
     */
    public void showPhotoSheet() {
        ActionListSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(AppUtils.getStringRes(AppResources.string.txt_homesetting_cancel))

                .setOtherButtonTitles(AppUtils.getStringRes(AppResources.string.txt_homesetting_select_photo), AppUtils.getStringRes(AppResources.string.txt_homesetting_take_photo)).setCancelableOnTouchOutside(true).setListener(new ActionListSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(int index) {
                        switch (index) {
                        case 0:
                            pickImageFromGallery();
                            break;
                        case 1:
                            takePhoto();
                            break;
                        default:
                            break;
                        }
                    }

                    @Override
                    public void onDismiss(boolean isCancel) {

                    }
                }).show();
    }

    public void loadSelectedIndex() {
        selectdIndex = ContactManager.getSavedIndex();
    }

    public void initView() {
        setTitle(AppResources.string.txt_homesetting_title);
        // Screen width minus 16 dp and 24 dp, split in three: a 1080 px screen at density 3 gives
        // (1080 - 48 - 72) / 3 = 320 px, with any remainder dropped.
        mItemWidth = (DisplayUtil.getScreenWidth(this) - AppUtils.dpToPx(this, 16.0F) - AppUtils.dpToPx(this, 24.0F)) / 3;
        locationView = findViewById(AppResources.id.item_location);
        picList = findViewById(AppResources.id.mRc_pic);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        picList.setLayoutManager(layoutManager);
        picList.setItemViewCacheSize(4);
        picAdapter = new PicAdapter();
        picList.setAdapter(picAdapter);

        refreshLocation();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        // Order matters: the saved index is loaded before the adapter first binds, and initView
        // creates locationView and picAdapter before setupListeners uses them.
        setContentView(AppResources.layout.activity_home_setting);
        loadSelectedIndex();
        initView();
        setupListeners();
    }

    /**
     * Only the GPS provider counts; with GPS off, the screen treats location as disabled even if
     * other providers are on.
     */
    public boolean isGpsEnabled() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void showLocationPermissionDialog() {
        DialogUtils.showAlertDialogDefault(mContext, String.format(getString(AppResources.string.get_weather_location_permission)), String.format(getString(AppResources.string.cancel)), String.format(getString(AppResources.string.txt_confirm)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system location settings with request code 3; that
                // result refreshes the location row.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    startActivityForResult(intent, 3);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 1:
            // Any non-cancel result is tried. Null data or a failed load throws inside the try,
            // shows a failure toast, and nothing is saved.
            if (resultCode != RESULT_CANCELED) {
                try {
                    Bitmap bitmap = ContactManager.loadBitmap(this, data.getData());
                    Logger.logErrorTagged("picture", "返回图片的宽高     " + bitmap.getWidth() + "    " + bitmap.getHeight());
                    if (!ContactManager.saveBitmap(bitmap)) {
                        AppUtils.showShortToastRes(AppResources.string.txt_homesetting_failed);
                        return;
                    }
                    // A gallery image that loaded and saved is marked as picture type 5.
                    ContactManager.setSelectedPicType(5);
                } catch (Exception e) {
                    AppUtils.showShortToastRes(AppResources.string.txt_homesetting_failed);
                }
            }

            break;
        case 2:
            // a cancelled capture returns no data
            if (data == null) {
                return;
            }
            // The camera result carries the image in the "data" extra; null gives the failure
            // toast and nothing is saved.
            Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
            if (bitmap == null) {
                AppUtils.showShortToastRes(AppResources.string.txt_homesetting_failed);
                return;
            }
            if (!ContactManager.saveBitmap(bitmap)) {
                AppUtils.showShortToastRes(AppResources.string.txt_homesetting_failed);
                return;
            }
            // Marked as type 5, the same as a gallery pick.
            ContactManager.setSelectedPicType(5);
            break;
        // Returning from location settings re-runs the checks, since GPS may now be on. Any other
        // code, including 4 from the map screen, falls to default.
        case 3:
            refreshLocation();
            break;
        default:
            break;
        }
    }

    /**
     * Only the location row uses this listener. GPS is checked first, then Google Play
     * availability, then permission; each failure stops with its own prompt, and the map opens
     * with request code 4 only when all pass.
     */
    @Override
    public void onClick(View v) {
        if (!isGpsEnabled()) {
            showLocationPermissionDialog();
            return;
        }

        if (!CydedexApp.getInstance().isGooglePlayAvailable()) {
            Toast.makeText(this, AppResources.string.txt_homesetting_map_invalide, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!hasCoarseLocationPermission()) {
            requestLocationPermission();
            return;
        }
        Intent intent = new Intent(mContext, GoogleMapLocationActivity.class);
        startActivityForResult(intent, 4);

    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        switch (event.what) {
        // Event 417 carries the address as a String in obj and replaces the location text
        // directly.
        case 417:
            String address = (String) event.obj;
            locationView.setValueText(address);
            break;
        case 418:

            break;
        default:
            break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes the location row whenever PermissionHelper reports 192 as held, whatever
        // request code or grant results arrived.
        if (PermissionHelper.hasPermissions(this, 192)) {
            refreshLocation();
        }
    }

    public void pickImageFromGallery() {
        Intent pickPhoto = new Intent();
        pickPhoto.setAction(Intent.ACTION_PICK);
        pickPhoto.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in onActivityResult under request code 1.
        startActivityForResult(pickPhoto, 1);
    }

    public void takePhoto() {
        // Comes back under request code 2, where onActivityResult reads the image from the "data"
        // extra.
        Intent takePhotoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(takePhotoIntent, 2);
    }

    public void requestLocationPermission() {
        String[] param = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
        // Asks only on API 23 and up, and only when not yet granted. Its code 1 belongs to
        // permission results, apart from the activity result codes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, param[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 1);
        }

    }

    public boolean hasCoarseLocationPermission() {
        return PermissionHelper.hasPermissions(this, 64);
    }

    public void setupListeners() {
        locationView.setOnClickListener(this);
        locationView.setTopLineVisibility(false);
        picAdapter.setSelectListener(new PicSelectListener() {

            @Override
            public void onItemSelected(int position) {
                // Position 4 clears the highlight and opens the photo sheet; any other position
                // becomes selected, is stored as the picture type and is posted as event 416.
                selectdIndex = (position == 4) ? -1 : position;
                // Rebinds every tile so the old highlight is cleared and the new one drawn.
                picAdapter.notifyDataSetChanged();
                if (position == 4) {
                    showPhotoSheet();
                } else {
                    ContactManager.setSelectedPicType(position);
                    NavigationHelper.openPlayer(new EventMessage(416, position));
                }
            }
        });
    }

    /**
     * Maps each position to a fixed drawable and draws the highlight from selectdIndex, forwarding
     * tile taps to selectListener.
     */
    class PicAdapter extends RecyclerView.Adapter {

        private PicSelectListener selectListener;

        private void setSelectListener(PicSelectListener listener) {
            this.selectListener = listener;
        }

        @Override
        public PicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent; the picture width is fixed afterwards in the holder.
            return new PicViewHolder(View.inflate(HomeSettingActivity.this, AppResources.layout.item_home_setting_pic, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final int itemPosition = position;
            final PicViewHolder viewHolder = (PicViewHolder) holder;
            bindPic(viewHolder, itemPosition);
            return;
        }

        public void bindPic(PicViewHolder viewHolder, final int position) {
            switch (position) {
            case 0:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_device);
                break;
            case 1:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_setting_1);
                break;
            case 2:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_setting_2);
                break;
            case 3:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_setting_3);
                break;
            case 4:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_setting_4);
                break;
            case 5:
                viewHolder.picView.setImageResource(AppResources.drawable.bg_home_setting_5);
                break;
            default:
                break;
            }
            // The selected tile gets the accent background and the mark; every other tile gets a
            // transparent background and a hidden mark, which also resets recycled holders.
            viewHolder.picView.setBackgroundColor(AppUtils.getColor((position == selectdIndex) ? AppResources.color.color_accent : AppResources.color.transparent));
            viewHolder.selectedMark.setVisibility(position == selectdIndex ? View.VISIBLE : View.GONE);
            // A new listener is set on each bind, so a recycled holder reports its current
            // position.
            viewHolder.picView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (selectListener != null) {
                        selectListener.onItemSelected(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row always has 5 items, positions 0 to 4.
            return 5;
        }
    }

    /**
     * Holder that sets the picture width to mItemWidth once when created, giving all tiles the
     * same width.
     */
    class PicViewHolder extends RecyclerView.ViewHolder {
        private ImageView picView;
        private ImageView selectedMark;

        public PicViewHolder(View itemView) {
            super(itemView);
            picView = itemView.findViewById(AppResources.id.mPic_scence);
            selectedMark = itemView.findViewById(AppResources.id.mIv_select);
            ViewGroup.LayoutParams params = picView.getLayoutParams();
            params.width = mItemWidth;
            picView.setLayoutParams(params);
        }
    }

    /**
     * Callback from a tile tap to the activity, carrying the tapped position.
     */
    interface PicSelectListener {
        void onItemSelected(int position);
    }
}
