/*
 * Receives the reloaded picture and posts it through the fragment's progress bar, so
 * SnapshotPostRunnable saves it on the UI thread.
 */
package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;

class SnapshotLoadListener extends SimpleImageLoadingListener
{
	final SnapshotCallback callback;

	SnapshotLoadListener(SnapshotCallback _callback)
	{
		callback = _callback;
	}

	@Override
	public void onSuccess(Bitmap loadedImage)
	{
		callback.fragment.progressBar.post(new SnapshotPostRunnable(this, loadedImage));

	}
}
