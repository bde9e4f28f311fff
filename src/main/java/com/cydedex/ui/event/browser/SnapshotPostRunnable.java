/*
 * Runs on the UI thread after being posted and hands the loaded bitmap to the fragment's
 * saveSnapshot, together with the item held by the originating SnapshotCallback.
 */
package com.cydedex.ui.event.browser;

import android.graphics.Bitmap;

class SnapshotPostRunnable implements Runnable
{
	final Bitmap bitmap;
	final SnapshotLoadListener loadListener;

	SnapshotPostRunnable(SnapshotLoadListener _loadListener, Bitmap _bitmap) {
		loadListener = _loadListener;
		bitmap = _bitmap;
	}

	@Override
	public void run() {
		SnapshotCallback snapshotCallback = loadListener.callback;
		snapshotCallback.fragment.saveSnapshot(snapshotCallback.item, bitmap);
    }

}
