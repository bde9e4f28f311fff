/*
 * Lets the user crop a local image and hands the result back as a PNG path. newInstance stores the
 * path in the arguments, onCreate reads it, and initViews decodes it into the crop view. The right
 * title-bar button saves the crop and posts event 24, which AccountFragment then uploads.
 */
package app.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.TitleBarActivity;
import com.cydedex.support.widget.cropper.CropImageView;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.util2.StorageUtils;

public class ImageCropFragment extends TitleBarActivity {

    private CropImageView cropView;
    private String        imagePath;

    public static ImageCropFragment newInstance(String imagePath) {
        ImageCropFragment fragment = new ImageCropFragment();
        Bundle arg = new Bundle();
        arg.putString("extra_image_url", imagePath);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so it is set before initViews decodes the file.
        imagePath = stringFromArguments("extra_image_url");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_image_copper, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.image_crop_title);
    }

    @Override
    protected void initViews() {
        cropView = (CropImageView) findView(R.id.civ_1);
        // BitmapFactory.decodeFile returns null for an unreadable or null path, and that null is
        // passed to the view as is.
        Bitmap src = BitmapFactory.decodeFile(imagePath);
        cropView.setImageBitmap(src);
    }

    private String saveCroppedImage() {
        Bitmap cut = cropView.getCroppedImage();
        // The output path is derived from the source path with a png suffix.
        String outPath = StorageUtils.getImagePathWithSuffix(imagePath, "png");
        StorageUtils.saveBitmap(cut, outPath);
        return outPath;
    }

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {
        // what 24 and obj holding the saved path match the case in AccountFragment.handleEvent.
        EventMessage event = new EventMessage();
        event.what = 24;
        event.obj = saveCroppedImage();
        NavigationHelper.openPlayer(event);
        finish();
    }

}
