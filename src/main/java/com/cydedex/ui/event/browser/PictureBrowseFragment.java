/*
 * Shows one MediaItem's picture in a zoomable view inside a fragment. The item is passed through
 * the fragment arguments under "device_item", read back in onCreate and handed to setMediaBean.
 * resetPicture then clears the view and asks the ImageLoader for the bitmap. Because the item
 * arrives before the view exists, resetPicture runs both when the item changes and from
 * initViewsAndEvents, and does nothing until mPicture has been looked up.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.widget.GestureImageView;

/***
 * {@link BaseFragment} PictureBrowseFragment
 */
@SuppressLint("ValidFragment")
public class PictureBrowseFragment extends BaseFragment{

    /** show picture*/
    protected GestureImageView mPicture = null;
    /** deviece picture*/
    protected MediaItem mMediaBean;
    /** load Snapshot*/
    protected ImageLoader mImageLoader;
    /** {@link ViewGroup} container*/
    protected ViewGroup mViewContainer = null;

    /** getInstance*/
    public static PictureBrowseFragment getInstance(MediaItem bean) {
        PictureBrowseFragment fragment = new PictureBrowseFragment();
        Bundle bundle = new Bundle();
        // The key must match the one onCreate reads back with serializeFromArguments.
        bundle.putSerializable("device_item", bean);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** Anther MediaBean*/
    public void setMediaBean(MediaItem bean) {
        // 同一个设备不做处理
        if (bean != mMediaBean) {
            // This is a reference comparison, so passing the same object again does nothing, while
            // an equal but separate MediaItem still triggers a reload.
            mMediaBean = bean;
            resetPicture();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaItem bean = (MediaItem) serializeFromArguments("device_item");
        // Created before setMediaBean so the loader is ready whenever resetPicture gets past its
        // null check on mPicture.
        mImageLoader = new ImageLoader();
        setMediaBean(bean);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewContainer = (ViewGroup) inflater.inflate(R.layout.fragment_browse_picture, container, false);
        return mViewContainer;
    }

    @Override
    protected void initViewsAndEvents() {
        // mViewContainer is only assigned in onCreateView, so this relies on that having run
        // first.
        mPicture = mViewContainer.findViewById(R.id.imageview_picture);
        // Loads the image now, because the resetPicture call from onCreate returned early while
        // mPicture was still null.
        resetPicture();
    }

    /** resetPicture*/
    private void resetPicture() {
        if (mPicture != null) {
            // Clearing first keeps the previous item's picture from showing while the new bitmap
            // loads.
            mPicture.setImageBitmap(null);
            if (mMediaBean != null) {
                mImageLoader.loadImage(mMediaBean.mPicture, new ImageLoader.OnLoadListener() {
                    @Override
                    public void onResult(Bitmap bm) {
                        if (bm != null) {
                            try {
                                mPicture.setStartingScale(-1.0f);		// recover the starting scale
                                mPicture.setImageBitmap(bm);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }
    }
}
