/*
 * Shows one media item's picture in a zoomable Fresco view, with double-tap zoom. newInstance
 * stores the item in the arguments bundle, and onCreate reads it back. The image loads either when
 * initViews finds the view or when setMediaItem receives a different item. loadImage does nothing
 * while imageView is null, so the setMediaItem call in onCreate only stores the item, and the
 * picture loads later in initViews.
 */
package ui.picture;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.samples.zoomable.DoubleTapGestureListener;
import com.facebook.samples.zoomable.ZoomableDraweeView;
import com.cydedex.AppResources;
import com.cydedex.data.MediaItem;
import com.cydedex.library.base.BaseFragment;

import app.util2.UrlUtils;

/**
 * 浏览照片时的图片显示, 处理双击放大图片部分.
 * 
 */
@SuppressLint("ValidFragment")
public class BrowsePictureFragment extends BaseFragment
{
	protected ZoomableDraweeView imageView = null;

	protected ViewGroup rootView = null;

	protected MediaItem mediaItem;

	public static BrowsePictureFragment newInstance(MediaItem mediaItem)
	{
		BrowsePictureFragment fragment = new BrowsePictureFragment();

		Bundle bundle = new Bundle();

		// The key must match the one read back in onCreate.
		bundle.putSerializable("device_item", mediaItem);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected void loadData(Bundle savedInstanceState)
	{}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Views do not exist yet at this point, so this only records the item.
		setMediaItem((MediaItem) serializeFromArguments("device_item"));
	}

	@Override
	protected void initViews()
	{
		imageView = rootView.findViewById(AppResources.id.imageview_picture);

		loadImage();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container)
	{
		rootView = (ViewGroup) inflater.inflate(AppResources.layout.fragment_browse_picture, container, false);

		return rootView;
	}

	private void loadImage()
	{
		if (imageView != null)
		{
			// The old bitmap is cleared first, so a null item leaves the view empty instead of
			// showing the previous picture.
			imageView.setImageBitmap(null);

			if (mediaItem != null)
			{
				// Lets a parent view intercept touch events even while the image is zoomed in.
				imageView.setAllowTouchInterceptionWhileZoomed(true);
				imageView.setIsLongpressEnabled(false);

				imageView.setTapListener(new DoubleTapGestureListener(imageView));

				// The item's mPicture value is turned into a URI by UrlUtils.toFileUrl before
				// Fresco loads it.
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(UrlUtils.toFileUrl(mediaItem.mPicture)).build();

				imageView.setController(controller);
			}
		}
	}

	public void setMediaItem(MediaItem mediaItem)
	{
		// This is a reference comparison: passing the same object again skips the reload, while an
		// equal but distinct object triggers one.
		if (mediaItem != this.mediaItem)
		{
			this.mediaItem = mediaItem;

			loadImage();
		}
	}

}
