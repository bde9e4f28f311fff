/*
 * Shows the photo passed under "extra_photo_uri". On complete it scales the photo so its shorter
 * side is 300 pixels and saves it as a JPEG in a new time-named file. It returns that file's URI
 * under "extra_result_uri" with RESULT_OK. "extra_resource_way" equal to 1, the default, deletes
 * the source file after it is decoded. Cancel closes the screen without a result.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;

import java.io.File;
import java.io.IOException;

import app.util2.CommonUtils;
import app.util2.StorageUtils;

/**
 * 图片 裁剪 界面
 */
public class FaceRegisterLocalCutActivity extends BaseActivity2 implements View.OnClickListener
{
    private SimpleDraweeView cropPhotoView;
    private View cancelButton;
    private View rotateButton;
    private View completeButton;

    private Uri photoUri = null;
    /**
     * Set from the intent. Only the value 1 changes behaviour, by deleting the source file.
     */
    private int resourceWay = 1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_face_register_local_cut);

        // Needed by saveCroppedPhoto, which reads its path, so it should be a file URI.
        photoUri = (Uri) getParcelableFromExtra("extra_photo_uri");
        resourceWay = getIntFromExtra("extra_resource_way", 1);

        initView();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.tv_cancel)
        {
            finish();
        }
        else if (id == R.id.tv_complete)
        {
            saveCroppedPhoto();
        }
    }

    private void initView()
    {
        cropPhotoView = findViewById(R.id.iv_face_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        rotateButton = findViewById(R.id.iv_rotate);
        completeButton = findViewById(R.id.tv_complete);

        if (photoUri != null)
        {
            ImageLoader.setViewImage(photoUri, cropPhotoView);
        }

        cancelButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    /**
     * 保存 裁剪到的 图片
     */
    private void saveCroppedPhoto()
    {
        // The bitmap is read from the file path of the input URI, so the URI must be a non-null
        // file URI.
        Bitmap bitmap = CommonUtils.loadBitmap(photoUri.getPath());
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        // Keeps the aspect ratio, with the shorter side at 300. Example: 1200x800 gives a ratio of
        // 1.5, so width = 300*1200/800 = 450 and the result is 450x300. A square image goes to the
        // else branch and becomes 300x300. Integer division truncates: 1000x700 gives 428x300.
        if ((float) imageWidth / imageHeight > 1)
        {
            int width = 300 * imageWidth / imageHeight;
            bitmap = CommonUtils.scaleBitmap(bitmap, width, 300);
        }
        else
        {
            int height = 300 * imageHeight / imageWidth;
            bitmap = CommonUtils.scaleBitmap(bitmap, 300, height);
        }

        // The source is deleted only after it has been decoded into memory.
        if (resourceWay == 1)
        {
            StorageUtils.deleteFile(photoUri.getPath());
        }

        File pictureFile = new File(StorageUtils.getFacePath("" + System.currentTimeMillis()));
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

        photoUri = Uri.fromFile(pictureFile);
        // The URI is set before saving. The save uses JPEG at quality 90 into the file just
        // created.
        CommonUtils.saveBitmap(pictureFile, bitmap, Bitmap.CompressFormat.JPEG, 90);

        Intent result = new Intent();
        result.putExtra("extra_result_uri", photoUri);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
