/*
 * A full-screen viewer for a single picture. The picture id comes from the arguments, and each
 * onStart shows a spinner and asks PictureMgr for the bitmap. The result, or a default background,
 * then replaces the spinner, and tapping the image finishes the host activity.
 */
package com.cydedex.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.widget.GestureImageView;

public class ImageContentFragment extends BaseFragment {

    private GestureImageView mImageView;
    private ProgressBar mProgBar;

    /**
     * Read in onCreate; null when the fragment has no arguments.
     */
    private String mImageId;

    public static ImageContentFragment getInstance(String imageId)
    {
        ImageContentFragment fragment = new ImageContentFragment();
        Bundle args = new Bundle();
        args.putString("imageId", imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageId = getArguments() != null? getArguments().getString("imageId") : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_image_content, container, false);
        mImageView = v.findViewById(R.id.iv_content);
        mProgBar = v.findViewById(R.id.pbar_loading);
        // A tap finishes the whole host activity, not just this fragment.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return v;
    }

    /**
     * Left empty because the views are bound in onCreateView.
     */
    @Override
    protected void initViewsAndEvents()
    {

    }

    @Override
    public void onStart() {
        super.onStart();
        mProgBar.setVisibility(View.VISIBLE);
        // onStart runs each time the fragment becomes visible again, so the picture is fetched
        // again each time.
        PictureMgr.getPicture(mImageId, new PictureMgr.OnGetImageListener()
        {
            @Override
            public void onResult(int result, String picId, final Bitmap bm)
            {
                mProgBar.setVisibility(View.GONE);
                // A success code with a null bitmap still takes the default-image branch; both
                // branches reset the starting scale to -1 before setting the image.
                if(NetUtil.IsSuccess(result) && bm!= null)
                {
                    mImageView.setStartingScale(-1);
                    mImageView.setImageBitmap(bm);
                }else
                {
                    mImageView.setStartingScale(-1);
                    mImageView.setImageResource(R.drawable.default_bg);
                }
            }
        });
    }
}
