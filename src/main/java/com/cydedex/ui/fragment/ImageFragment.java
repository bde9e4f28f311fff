/*
 * Shows one image in a zoomable Fresco drawee view. newInstance stores the image id in the
 * arguments, onCreate reads it back, and onCreateView inflates the layout and makes a tap on the
 * image finish the hosting activity. onStart configures gestures and loads the image from the URL
 * that UrlUtils.buildUrlWithToken builds from the id. It therefore depends on onCreateView having
 * run first.
 */
package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.AppResources;
import com.cydedex.library.base.BaseFragment;

import app.util2.UrlUtils;

public class ImageFragment extends BaseFragment {

    /**
     * The id travels in the arguments Bundle so it can be read again whenever onCreate runs.
     */
    public static ImageFragment newInstance(String imageId) {
        ImageFragment imageViewFragment = new ImageFragment();

        Bundle args = new Bundle();
        args.putString("imageId", imageId);

        imageViewFragment.setArguments(args);

        return imageViewFragment;
    }

    private ZoomableDraweeView imageView;
    private ProgressBar loadingBar;

    private String imageId;

    @Override
    protected void setupWebView() {

    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(AppResources.layout.fragment_image_content, container, false);
        imageView = view.findViewById(AppResources.id.iv_content);

        loadingBar = view.findViewById(AppResources.id.pbar_loading);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        return view;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Left null when the fragment was created without arguments.
        imageId = getArguments() != null ? getArguments().getString("imageId") : null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loading bar is hidden at once, before the image request is made.
        loadingBar.setVisibility(View.GONE);
        // Lets a parent view take touch events even while the image is zoomed in; long-press is
        // switched off and double-tap handling is delegated to the listener.
        imageView.setAllowTouchInterceptionWhileZoomed(true);
        imageView.setIsLongpressEnabled(false);
        imageView.setTapListener(new DoubleTapGestureListener(imageView));
        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(UrlUtils.buildUrlWithToken(imageId))
                .build();
        imageView.setController(controller);
    }
}
