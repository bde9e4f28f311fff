/*
 * Lets the user take or pick one photo, crop it to a square, check it for a face on the device,
 * and pass it to the name registration screen. Tapping the add image opens an action sheet. The
 * album path goes through the photo picker and the camera path writes to a time-named file, and
 * both go to startCrop, which remembers its output file in cropOutputUri. onActivityResult
 * dispatches on request code. A crop result, or an in-app cut result, becomes selectedPhotoUri and
 * starts detectFace. detectFace runs detection on a worker thread and reports back through the
 * handler, which enables Next only on success. Next sends selectedPhotoUri's path to
 * FaceRegisterNameFragment hosted in StandardActivity, and an OK result from there closes this
 * screen.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.selsavel.SeetaFace;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.StandardActivity;

import app.ui.actionsheet.ActionSheetDialog;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.PermissionHelper;
import app.util2.StorageUtils;
import app.util2.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 本地添加 人脸识别 界面
 */
public class FaceRegisterLocalActivity extends BaseActivity2 implements View.OnClickListener
{
    private View detectionLayout;
    private ImageView addImage;
    private SimpleDraweeView faceImage;
    private ImageView detectionResultImage;
    private TextView detectionResultText;
    private Button nextButton;

    /**
     * File URI of the camera's output file, set in openCamera. It stays a file URI even when the
     * camera gets a content URI, so that cropping and deletion can use its path.
     */
    private Uri cameraOutputUri;
    /**
     * Photo last sent to detection. gotoRegisterFragment reads its path, so it must be a file URI.
     */
    private Uri selectedPhotoUri;
    /**
     * Replaced by every startCrop call before the crop app is launched, so it always names the
     * most recent crop target.
     */
    private Uri cropOutputUri;
    /**
     * Set in onDestroy and checked first by the handler, so results that arrive later do not touch
     * views.
     */
    private boolean destroyed;
    private Dialog progressDialog;
    private ActionSheetDialog pictureSelectDialog;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_face_register_local);
        setTitle(R.string.txt_face_recognition_register);

        initView();
    }

    /**
     * 从 照相机 或者 图库 选择图片
     */
    private void openPhotoPicker()
    {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        // Only one photo can be picked, and only the first path in the result list is used.
        intent.setPhotoCount(1);
        // 不显示照相机
        intent.setShowCamera(false);
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SYSTEM_ALBUM:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null && data.hasExtra("result"))
                    {
                        // The picker returns plain file paths under "result". The first one is
                        // turned into a file URL and then a Uri, so that toSharedUri can find its
                        // path later.
                        List<String> fileUrls = (List<String>) data.getSerializableExtra("result");
                        if (!CommonUtils.isListEmpty(fileUrls))
                        {
                            Uri uri = Uri.parse(UrlUtils.toFileUrl(fileUrls.get(0)));
                            cropPhoto(uri, 2);
                        }
                    }
                }
                break;

            case REQUEST_CODE_SYSTEM_CAMERA: {
                if (resultCode == Activity.RESULT_OK)
                {
                    if (cameraOutputUri != null)
                    {
                        cropPhoto(cameraOutputUri, 1);
                    }
                }
                break;
            }

            // The camera file is deleted whenever the crop app returns, even on cancel, because
            // the crop writes its own file. After a cancelled crop the camera shot is gone and the
            // user must take another.
            case REQUEST_CODE_SYSTEM_CROP:
                if (cameraOutputUri != null)
                {
                    StorageUtils.deleteFile(cameraOutputUri.getPath());
                }
                if (resultCode == Activity.RESULT_OK && cropOutputUri != null)
                {
                    // The crop result is read from the output file passed to the crop app.
                    selectedPhotoUri = cropOutputUri;
                    detectFace(selectedPhotoUri);
                }
                break;

            case REQUEST_CODE_LOCAL_CUT:
                // Reads the key that FaceRegisterLocalCutActivity.saveCroppedPhoto sets on its
                // result.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("extra_result_uri"))
                {
                    selectedPhotoUri = (Uri) data.getParcelableExtra("extra_result_uri");
                    detectFace(selectedPhotoUri);
                }
                break;

            // The registration screen reported success, so this screen closes as well.
            case REQUEST_CODE_SYSTEM_NEXT:
                if (resultCode == Activity.RESULT_OK)
                {
                    finish();
                }
                break;

            default:
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both views get this listener in initView. Other ids are ignored.
        int id = v.getId();
        if (id == R.id.iv_add)
        {
            showPictureSelectDialog();
        }
        else if (id == R.id.btn_next)
        {
            gotoRegisterFragment();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        destroyed = true;
        // Drops detection results that are already queued. A result posted later by a thread that
        // is still running is ignored by the handler.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * 检测 人脸
     */
    private void detectFace(final Uri photoUri)
    {
        // Switches from the add placeholder to the preview layout before the image loads.
        detectionLayout.setVisibility(View.VISIBLE);
        addImage.setVisibility(View.GONE);

        Logger.logError("photoUri:" + photoUri.getPath());
        ImageLoader.setViewImage(photoUri, faceImage);

        // Kept in a field so the handler's dismissProgressDialog can close it when detection ends.
        progressDialog = DialogUtils.showDefaultLoadingDialog(this);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Decodes from the file path. This works because both crop results are file URIs.
                final Bitmap bitmap = CommonUtils.loadBitmap(photoUri.getPath());
                if (bitmap != null)
                {
                    String dirPath = StorageUtils.getDirPath("/evdavel/download/");
                    String modelPath = dirPath + "/" + "seeta_fd_frontal_v1_0.bin";

                    // The native detector takes a model file path, so the model asset is copied to
                    // storage, and only when it is not already there.
                    StorageUtils.copyAssetIfAbsent(FaceRegisterLocalActivity.this, "seeta_fd_frontal_v1_0.bin", modelPath);

                    long start = System.currentTimeMillis();
                    // The model is loaded and released on every call. The logged time covers init,
                    // detection and release together.
                    SeetaFace.init(modelPath);
                    String result = SeetaFace.faceDetection(bitmap);
                    SeetaFace.unInit();
                    long end = System.currentTimeMillis();
                    Logger.logError("cost time:" + (end - start) + "ms");

                    // Any non-empty result counts as a face found. Its content is not read.
                    if (!TextUtils.isEmpty(result))
                    {
                        // The handler was created on the main thread, so the message is handled
                        // there and the UI can be updated.
                        handler.sendEmptyMessage(MSG_FACE_DETECTION_SUCCESS);
                    }
                    else
                    {
                        handler.sendEmptyMessage(MSG_FACE_DETECTION_FAIL);
                    }
                }
                else
                {
                    handler.sendEmptyMessage(MSG_FACE_DETECTION_FAIL);
                }
            }
        }).start();
    }

    /**
     * 选择图片的方式
     */
    private ActionSheetDialog.ActionListener pictureSourceListener = new ActionSheetDialog.ActionListener()
    {
        @Override
        public void onActionSelected(int which)
        {
            switch (which)
            {
                // Index 0 opens the camera and 1 opens the album. Any other index does nothing.
                case 0: // camera
                    if (PermissionHelper.hasCameraPermission(FaceRegisterLocalActivity.this))
                    {
                        openCamera();
                    }
                    else
                    {
                        // Without camera permission, only a permission request with code 1 is made
                        // here. The camera does not open in this branch.
                        PermissionHelper.requestCamera(FaceRegisterLocalActivity.this, 1);
                    }
                    break;
                case 1: // album
                    openPhotoPicker();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 弹出选择照片框
     */
    private void showPictureSelectDialog()
    {
        // A new sheet is built on every tap and kept in pictureSelectDialog.
        pictureSelectDialog = new ActionSheetDialog();
        pictureSelectDialog.setActionListener(pictureSourceListener);
        pictureSelectDialog.setCancelable(true);
        pictureSelectDialog.show(getSupportFragmentManager(), "FacePictureSelectFragment");
    }

    /**
     * 截图
     */
    private void cropPhoto(Uri actionData, final int source)
    {
        // The album and camera paths both end here, at the system crop.
        startCrop(actionData);
    }

    private void initView()
    {
        addImage = findViewById(R.id.iv_add);
        addImage.setOnClickListener(this);

        detectionLayout = findViewById(R.id.ll_detection);
        faceImage = findViewById(R.id.iv_face);
        detectionResultImage = findViewById(R.id.iv_detection_result);
        detectionResultText = findViewById(R.id.tv_detection_result);
        nextButton = findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        // Next waits for a photo with a detected face; until then there is nothing to register.
        nextButton.setEnabled(false);
    }

    /**
     * 打开相机
     */
    private void openCamera()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 这句作用是如果没有相机则该应用不会闪退，要是不加这句则当系统没有相机应用的时候该应用会闪退
        if (cameraIntent.resolveActivity(mContext.getPackageManager()) != null)
        {
            // The camera needs an existing, writable target. Any old file of that name is removed
            // and the parent directory is created first. An IOException is only logged, and the
            // intent is still sent.
            File pictureFile = new File(StorageUtils.getFacePath("" + System.currentTimeMillis()));    // 设置好拍照完成后图片的存放位置
            try
            {
                if (pictureFile.exists())
                {
                    pictureFile.delete();
                }
                File dir = pictureFile.getParentFile();
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                pictureFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            // 设置系统相机拍摄照片完成后图片文件的存放地址
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                cameraOutputUri = Uri.fromFile(pictureFile);
                cameraIntent.putExtra("orientation", 0);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
            }
            else
            {
                cameraOutputUri = Uri.fromFile(pictureFile);
                Uri uri = FileProvider.getUriForFile(this, "com.evdavel.provider", pictureFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            startActivityForResult(cameraIntent, REQUEST_CODE_SYSTEM_CAMERA);
        }
    }

    private void dismissProgressDialog()
    {
        // Checks for both null and isShowing, and clears the field only after a dismissal.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startCrop(Uri actionData)
    {
        // Implicit system crop: 1:1 aspect and 300x300 output. The result is written to a new
        // time-named file, not returned as data (return-data false). From Android 7 a file URI may
        // not leave the app, so both files go out as FileProvider content URIs; the grant flags let
        // the crop app read and write them (the output through the clip data).
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(toSharedUri(actionData), "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        // The crop output is a new millisecond-named file in the face directory, separate from the
        // input file.
        String cropPath = StorageUtils.getFacePath("" + System.currentTimeMillis());
        cropOutputUri = Uri.fromFile(new File(cropPath));
        Uri outputUri = toSharedUri(cropOutputUri);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_CROP);
    }

    /**
     * Before Android 7 the URI is returned unchanged. From Android 7 it is wrapped as a
     * FileProvider content URI for the file at its path, so the input must be a file URI.
     */
    private Uri toSharedUri(Uri fileUri)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            return fileUri;
        }
        return FileProvider.getUriForFile(this, "com.evdavel.provider", new File(fileUri.getPath()));
    }

    /**
     * Created as a field of the activity, so it runs on the main thread and updates views from
     * detection results.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (destroyed)
            {
                return;
            }
            switch (msg.what)
            {
                case MSG_FACE_DETECTION_SUCCESS:
                    dismissProgressDialog();
                    detectionResultImage.setVisibility(View.VISIBLE);
                    detectionResultText.setVisibility(View.VISIBLE);
                    detectionResultImage.setImageResource(R.drawable.face_detection_ok);
                    detectionResultText.setText(R.string.txt_face_detection_ok);
                    // Only a successful detection enables Next. A failed one disables it.
                    nextButton.setEnabled(true);
                    break;

                case MSG_FACE_DETECTION_FAIL:
                    dismissProgressDialog();
                    detectionResultImage.setVisibility(View.VISIBLE);
                    detectionResultText.setVisibility(View.VISIBLE);
                    detectionResultImage.setImageResource(R.drawable.face_detection_fail);
                    detectionResultText.setText(R.string.txt_face_detection_fail);
                    nextButton.setEnabled(false);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 去录入人脸界面
     */
    private void gotoRegisterFragment()
    {
        // Flag 0 and a null face_id send the fragment down its first branch, where it uploads or
        // creates with this local path. Next is only enabled after a detection succeeds, which
        // sets selectedPhotoUri first.
        Intent intent = new Intent(this, StandardActivity.class);
        FaceRegisterNameFragment.FaceRegisterData registerData = new FaceRegisterNameFragment.FaceRegisterData(null, selectedPhotoUri.getPath(), 0);
        intent.putExtra("extra_fragment", FaceRegisterNameFragment.class);
        intent.putExtra("extra_argument_face_un_register_data", registerData);
        startActivityForResult(intent, REQUEST_CODE_SYSTEM_NEXT);
    }

    /**
     * What values handler messages carry. They only need to differ from each other.
     */
    private static final int MSG_FACE_DETECTION_SUCCESS = 0x01;
    private static final int MSG_FACE_DETECTION_FAIL = 0x02;

    /**
     * Each value selects one case in onActivityResult, so the values must stay distinct.
     */
    private static final int REQUEST_CODE_SYSTEM_ALBUM = 1;
    private static final int REQUEST_CODE_SYSTEM_CAMERA = 2;
    private static final int REQUEST_CODE_SYSTEM_CROP = 3;
    private static final int REQUEST_CODE_LOCAL_CUT = 4;
    private static final int REQUEST_CODE_SYSTEM_NEXT = 5;
}
