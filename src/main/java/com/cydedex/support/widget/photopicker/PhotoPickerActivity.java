/*
 * Lets the user pick photos from a grid fragment, or take one with the camera, and sends the
 * result back. Picked photos go to the caller as a "result" string list, but only when the first
 * picked file is not empty. A camera shot is written into a fixed cache file, sent to a square
 * 300x300 crop, and its file path is then handed to the player navigation through an EventMessage.
 * The grid fragment must be in the layout before initViewsAndEvents wires its adapter listeners.
 */
package com.cydedex.support.widget.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoPicker主入口界面
 */
public class PhotoPickerActivity extends BaseActivity2 {

    public static final String EXTRA_SHOW_CAMERA = "SHOW_CAMERA";
    public static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final int DEFAULT_MAX_COUNT = 9;
    public static final int CROP_REQUEST_CODE = 1;
    public static final int PICTURE_REQUEST_CODE = 2;

    /**
     * Upper limit on how many photos may be picked, read from EXTRA_MAX_COUNT; a value of 1 or
     * less switches the grid to replace-on-pick single selection.
     */
    private int maxCount = DEFAULT_MAX_COUNT;
    private Button btnSubmit;

    private PhotoPickerFragment pickerFragment;
    private ImagePagerFragment imagePagerFragment;
    private MenuItem menuDoneItem;
    /**
     * Content URI given to the camera and crop apps on API 24 and above, and a file URI below
     * that.
     */
    private Uri mImageUri;
    private Uri mLegacyImageUri;
    private boolean menuIsInflated = false;

    boolean showCamera = false;

    @Override
    protected BaseActivity.TransitionMode getOverridePendingTransitionMode() {
        return BaseActivity.TransitionMode.FADE;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_album_selector);
        setTitle(R.string.people_from_album_title);

        // The camera and crop results always land in this one file, which is overwritten on each
        // capture; it is created up front so FileProvider can build a URI for an existing file.
        File outputImage = new File(getExternalCacheDir() + "/headPic.jpg");
        if (!outputImage.exists()) {
            try {
                outputImage.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mImageUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", outputImage);
            mLegacyImageUri = Uri.fromFile(outputImage);
        } else {
            mImageUri = mLegacyImageUri = Uri.fromFile(outputImage);
        }

        maxCount = getIntent().getIntExtra(EXTRA_MAX_COUNT, DEFAULT_MAX_COUNT);
        // The camera tile shows by default when the caller passes no extra.
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);

        btnSubmit = findViewById(R.id.btn_gallery_select_done);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> selectedPhotos = pickerFragment.getPhotoGridAdapter()
                        .getSelectedPhotoPaths();

                // Only the first selected file is checked: if the list is empty or the file can't
                // be opened, the exception is swallowed, imgSize stays 0 and the invalid-picture
                // toast appears instead of returning.
                int imgSize = 0;
                try {
                    File file = new File(selectedPhotos.get(0));
                    FileInputStream fis = new FileInputStream(file);
                    imgSize = fis.available();
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (imgSize > 0) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("result", selectedPhotos);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    ToastUtils.showShortToastRes(R.string.pic_invalid);
                }
            }
        });

        pickerFragment = (PhotoPickerFragment) getSupportFragmentManager().findFragmentById(R.id.album_selector_fragment);
        pickerFragment.getPhotoGridAdapter().setOnCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, PICTURE_REQUEST_CODE);
            }
        });
        pickerFragment.getPhotoGridAdapter().setShowCamera(showCamera);
        pickerFragment.getPhotoGridAdapter().setOnItemCheckListener(new OnItemCheckListener() {
            @Override
            public boolean OnItemCheck(int position, Photo photo, final boolean isCheck, int selectedItemCount) {

                // selectedItemCount is the count before the toggle, so an already checked item
                // lowers it by one and an unchecked one raises it by one; with maxCount 9 and 9
                // picked, checking another gives total 10, shows the limit toast and returns false
                // to refuse the check.
                int total = selectedItemCount + (isCheck ? -1 : 1);

                btnSubmit.setEnabled(total > 0);

                // In single-pick mode, picking a new photo empties the current selection first, so
                // the new one replaces the old instead of adding to it; the limit check is
                // skipped.
                if (maxCount <= 1) {
                    List<Photo> photos = pickerFragment.getPhotoGridAdapter().getSelectedPhotos();
                    if (!photos.contains(photo)) {
                        photos.clear();
                        pickerFragment.getPhotoGridAdapter().notifyDataSetChanged();
                    }
                    return true;
                }

                if (total > maxCount) {
                    ToastUtils.showLongToast(String.format(getResources().getString(R.string.over_max_count_tips),
                            maxCount));
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Asks an external crop activity to crop uri to a 1:1 square of outputX by outputY pixels and
     * write the crop back over the same uri, so the source file is replaced by the cropped image.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        if (uri == null) {
            Logger.logError("The uri is not exist.");
            return;
        }

        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The crop app needs read and write grants to reach a FileProvider URI it did not
            // create.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }

        // 启动裁剪程序
        intent.putExtra("crop", "true");
        // 设置裁剪尺寸的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 设置要裁剪的宽度与高度
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        // return-data false makes the crop app write to EXTRA_OUTPUT instead of returning a bitmap
        // in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", false);
        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, requestCode);
    }

    /**
     * Runs in two steps: the camera result starts the crop, and the crop result opens the player
     * and closes this screen. Results other than RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Camera apps that honour EXTRA_OUTPUT often return no data, so the result falls back
            // to mImageUri, the file the photo was written into.
            Uri uri = data != null ? data.getData() : null;
            if (uri == null) {
                uri = mImageUri;
            }
            if (requestCode == CROP_REQUEST_CODE){
                EventMessage event = new EventMessage();
                event.what = 24;
                // The file URI is used here because getPath() on a content URI would not give a
                // filesystem path.
                event.obj = mLegacyImageUri.getPath();
                NavigationHelper.openPlayer(event);
                finish();
            }else if (requestCode == PICTURE_REQUEST_CODE){
                cropImageUri(uri, 300, 300, CROP_REQUEST_CODE);
            }

        }
    }

    /**
     * Added to the back stack so that popping it in onBackPressed brings the grid back.
     */
    public void addImagePagerFragment(ImagePagerFragment imagePagerFragment) {
        this.imagePagerFragment = imagePagerFragment;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, this.imagePagerFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The pager's exit animation has to finish before the fragment is popped; the back-stack
        // check stops popBackStack when no entry is left.
        if (imagePagerFragment != null && imagePagerFragment.isVisible()) {

            imagePagerFragment.runExitAnimation(new Runnable() {
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    public PhotoPickerActivity getActivity(){
        return this;
    }

}
