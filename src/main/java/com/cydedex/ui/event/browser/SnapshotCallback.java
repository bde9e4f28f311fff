/*
 * Handles the result of a quiet snapshot for BrowseVideoFragment. On an unsuccessful result, and
 * while fewer than two saves are pending, it gets a bitmap for the snapshot item: while playing it
 * reloads the item's picture through SnapshotLoadListener, otherwise it takes the picture view's
 * drawing cache.
 */
package com.cydedex.ui.event.browser;

import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.data.MediaItem;

import app.playback2.BasePlayFragment;

import app.util2.ImageUrls;

class SnapshotCallback implements BasePlayFragment.ResultCallback
{
	final MediaItem item;
	final BrowseVideoFragment fragment;

	SnapshotCallback (BrowseVideoFragment _fragment, MediaItem _item)
	{
		fragment = _fragment;
		item = _item;
	}

	@Override
	public void onResult(boolean succeed)
	{
		do {
			if (succeed) {
				break;
			}
			
			if (fragment.pendingSaves >= 2) {
				break;
			}

			if (fragment.isPlaying()) {
				String imageUrl = ImageUrls.toFileUrl(fragment.mediaItem.mPicture);
				ImageLoader.loadImage(imageUrl, new SnapshotLoadListener(this));

			} else {
				fragment.saveSnapshot(item, fragment.pictureView.getDrawingCache());
			}

		} while (false);
	}
}
