/*
 * Plays a local recorded video in a fragment built on BasePlayFragment. A still picture of the
 * media item is shown until the first progress update, then the YUV play view replaces it. Frame
 * callbacks post each new frame time to a Handler, which turns it into a progress bar position
 * using start and end times fetched asynchronously in loadTimes. Player events, info and errors
 * pass through updatePlayState, which reads play and sound state from the LocalPlayer and forwards
 * them to an optional PlayStateListener.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.R;
import com.cydedex.common.TimeOfDay;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.YuvPlayView;

import account.DaoTaskRunner;
import account.MediaDao;

import app.http.ErrorCodes;
import app.playback2.BasePlayFragment;
import app.util2.DisplayUtil;
import app.util2.ImageUrls;
import app.util2.StorageUtils;
import app.util2.ToastUtils;
import app.util2.ViewAnimations;

@SuppressLint({ "ValidFragment", "HandlerLeak" })
public class BrowseVideoFragment extends BasePlayFragment implements android.view.View.OnClickListener
{
	// Set from the fragment arguments in onCreate; createPlayer, loadTimes and createContentView
	// read it without a null check, so they rely on that having happened first.
	MediaItem mediaItem;

	SimpleDraweeView pictureView;
	ProgressBar progressBar;
	private TextView startTimeView,endTimeView;
	private View markImage;

	private TimeOfDay startTime, endTime;
	// Message what that tags progress updates sent from the frame callbacks to handler.
	private final int progressMessage = 1;

	private View contentView;

	private PlayStateListener stateListener;

	/**
	 * Receives state changes; {@code what} is 1 for the play state and 2 for the sound state.
	 */
	public interface PlayStateListener
	{
		public void onStateChanged(int state, int what);
	}

	public static BrowseVideoFragment newInstance(MediaItem mediaItem)
	{
		BrowseVideoFragment fragment = new BrowseVideoFragment();

		Bundle args = new Bundle();
		args.putSerializable("device_item", mediaItem);

		fragment.setArguments(args);

		return fragment;
	}

	// Reveals the play view and fades the still picture out over 200 ms; called once, on the first
	// progress update.
	private void showPictureFadeIn()
	{
		playView.setVisibility(View.VISIBLE);
		ViewAnimations.fadeOutAndHide(pictureView, 200);
	}

	private void loadPicture()
	{
		try {
			// Runs from setMediaItem in onCreate and again from findViews, so it returns quietly
			// until both the view and the item exist.
			if (pictureView == null || mediaItem == null) {
				return;
			}

			String imageUrl = ImageUrls.toFileUrl(mediaItem.mPicture);
			ImageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
			    @Override
			    public void onSuccess(Bitmap loadedImage) {
			        if (loadedImage != null) {
			        	// Layout changes are posted through a view so they run on the UI thread.
			        	// The picture takes the screen width and keeps the bitmap's aspect ratio:
			        	// a 1920x1080 bitmap on a 1080-wide screen gives height 1080*1080/1920 =
			        	// 607 after integer division.
			        	progressBar.post(new Runnable() {
							@Override
							public void run() {
								ViewGroup.LayoutParams layout = pictureView.getLayoutParams();
								layout.width = DisplayUtil.getScreenWidth(context);
								layout.height = layout.width * loadedImage.getHeight() / loadedImage.getWidth();
								pictureView.requestLayout();
								pictureView.setImageBitmap(loadedImage);
							}
						});

			        }
			    }
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	final void saveSnapshot(MediaItem mediaItem, Bitmap bitmap)
	{
		if (bitmap != null) {
			MediaDao dao = MediaDao.getInstance();
			if (dao != null) {
				// Counted before the asynchronous write starts and decremented, never below zero,
				// when its result arrives; SnapshotCallback reads it and skips further saves once
				// two are pending.
				pendingSaves++;
				dao.updateMediaPicture(mediaItem, bitmap, new DaoTaskRunner.TokenResultCallback() {
					@Override
					public void onTokenResult(int token, Object tag) {
						onSnapshotSaved(token, (MediaItem)tag);
					}

					public void onSnapshotSaved(int token, MediaItem tag) {
						if (pendingSaves > 0) {
							pendingSaves--;
						}

						if (ErrorCodes.isSuccess(token) && isAlive()) {
							playSnapSound();
							ToastUtils.showShortToastRes(R.string.tip_snapshot_save_success);
						}
					}
				});
			}
		}
	}

	private void setMediaItem(MediaItem item)
	{
		if (item == mediaItem) {
			return;
		}

		mediaItem = item;
		loadPicture();
	}

	private void updatePlayState(int what)
	{
		LocalPlayer player = (LocalPlayer)getPlayer();

		// what is a bit mask: bit 1 refreshes the play state and bit 2 the sound state, so 3 or 7
		// refresh both.
		if ((what & 1) != 0) {
			int state = player.getPlayState();
			// States 0 and 4 show the mark image; state 0 also resets the progress bar to the
			// start.
			if (state == 0 || state == 4) {
				markImage.setVisibility(View.VISIBLE);

				if (state == 0) {
					progressBar.setProgress(0);
				}

			} else {
				markImage.setVisibility(View.INVISIBLE);
			}

			if (stateListener != null) {
				stateListener.onStateChanged(state, 1);
			}
		}

		if ((what & 2) != 0) {
			int state = player.getSoundState();
			if (stateListener != null) {
				stateListener.onStateChanged(state, 2);
			}
		}

	}

	public int getPlayState()
	{
		return player.getPlayState();
	}

	@Override
	public YuvPlayView createPlayView(View v)
	{
		YuvPlayView playView = v.findViewById(R.id.yuvplayer_view);
		playView.setOnClickListener(this);

		return playView;
	}

	public void clearStateListener()
	{
		stateListener = null;
	}

	// Bound to the looper of the thread that constructs the fragment, so progress updates from the
	// frame callbacks are applied on that thread.
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == progressMessage) {
				int maxValue = progressBar.getMax();
				int start = startTime.getSeconds();
				int total = endTime.getSeconds() - start;
				// The frame time's share of the start-to-end span, scaled to the bar's maximum:
				// max 1000, start 3600, end 3660, time 3630 gives 1000*30/60 = 500. A zero or
				// negative span gives 0.
				int progress = total > 0 ? maxValue * (msg.arg1 - start) / total : 0;
				progressBar.setProgress(progress);

				// The first update means frames are arriving, so only then is the still picture
				// swapped for the play view.
				if (firstUpdate) {
					firstUpdate = false;
					showPictureFadeIn();
				}
			}
		}};

	// Last frame time posted, shared by both frame callbacks so repeated frames with the same time
	// post a single message.
	private int lastProgress = 0;
	private boolean firstUpdate = true;
	@Override
	public void onVideoFrame(byte[] y, byte[] u, byte[] v, int time)
	{
		super.onVideoFrame(y, u, v, time);

		if (lastProgress != time) {
			Message msg = handler.obtainMessage(progressMessage);
			msg.arg1 = time;
			lastProgress = time;
			handler.sendMessage(msg);
		}

	}

	int pendingSaves = 0;
	public void takeSnapshot()
	{
		if (mediaItem != null) {
			// Builds a new item for a fresh snapshot path, keeping the current device and channel
			// details; the save result goes to SnapshotCallback.
			String path = StorageUtils.createSnapshotPath(mediaItem.mDevId, mediaItem.mCurrChannel);
			MediaItem item = new MediaItem(path, 0, mediaItem.mName, mediaItem.mDevId, mediaItem.mCurrChannel, mediaItem.mChannelNum, mediaItem.device_version);
			saveSnapshotQuiet(item, new com.cydedex.ui.event.browser.SnapshotCallback(this, item));
		}
	}

	public void setStateListener(PlayStateListener _stateListener)
	{
		this.stateListener = _stateListener;
	}

	@Override
	public void onPlayInfo(int type, int data)
	{
		do {
			if (isAlive() == false) {
				break;
			}

			updatePlayState(type);
		} while (false);
	}

	public void togglePlayback()
	{
		LocalPlayer player = (LocalPlayer)getPlayer();

		int state = player.getPlayState();
		// State 0 plays from the start time loaded by loadTimes, or shows a toast if it never
		// arrived; 3 starts and 4 stops the player; other states are ignored.
		switch (state) {
		case 0:
			Logger.logDebugMessage("mStartTime = " + startTime);
			if (startTime != null) {
				player.playFromTime(startTime.toString());
			} else {
				ToastUtils.showShortToastRes(R.string.tip_record_file_open_failed);
			}
			break;
		case 3:
			startPlayer();
			break;
		case 4:
			stopPlayer();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPlayEvent(int what, boolean succeed, String message)
	{
		do {
			if (isAlive() == false) {
				break;
			}

			// Events 1, 3 and 4 refresh only the play state, 1 only on failure; 6 and 7 refresh
			// both states and also reach the base class; 16 refreshes the play state only on
			// success.
			switch (what) {
			case 1:
				if (succeed == false) {
					updatePlayState(1);
					ToastUtils.showShortToast(message);
				}
				break;
			case 3:
			case 4:
				updatePlayState(1);
				if (succeed == false) {
					ToastUtils.showShortToast(message);
				}
				break;
			case 6:
			case 7:
				updatePlayState(7);
				if (succeed == false) {
					ToastUtils.showShortToast(message);
				}
				super.onPlayEvent(what, succeed, message);
				break;
			case 16:
				if (succeed) {
					updatePlayState(1);
				}
				break;
			default:
				break;
			}
		} while (false);
	}

	@Override
	public VideoPlayer createPlayer(Bundle savedInstanceState)
	{

		// A restored fragment reopens the path saved under video_path; otherwise the item's own
		// video is used.
		if (savedInstanceState != null) {
			return new LocalPlayer(savedInstanceState.getString("video_path"), mediaItem.vType);
		} else {
			return new LocalPlayer(mediaItem.mVideo, mediaItem.vType);
		}

	}

	@Override
	public void loadTimes(Bundle savedInstanceState)
	{
		Logger.logDebug();
		// A successful result fills startTime and endTime, which togglePlayback and the progress
		// handler need; a failed or incomplete result leaves them unchanged.
		LocalPlayer.requestVideoInfo(mediaItem.mVideo, new LocalPlayer.PlaybackCallback() {

			@Override
			public void onResult(boolean succeed, TimeOfDay start, TimeOfDay end) {
				do {
					if (succeed == false || start == null || end == null) {
						break;
					}

					startTime = start;
					endTime = end;
					startTimeView.setText(start.toString());
					endTimeView.setText(end.toString());

				} while (false);
			}
		});
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}


	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.yuvplayer_view:
		case R.id.imageview_picture:
		case R.id.video_mark_image:
			togglePlayback();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setMediaItem((MediaItem)serializeFromArguments("device_item"));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (handler != null) {
			// Drops queued progress messages so none reach the views after the fragment is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onDetach()
	{
		// Clearing the listener first means no state change from here on is forwarded; playback is
		// stopped only if it is running.
		stateListener = null;

		do {
			if (this.isPlaying() == false) {
				break;
			}

			player.stopPlay();

		} while (false);
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		this.startPlayer();
	}

	@Override
	protected void findViews()
	{

		progressBar = (ProgressBar)findView(R.id.video_progressbar);
		startTimeView = (TextView)findView(R.id.video_starttime);
		endTimeView = (TextView)findView(R.id.video_endtime);
		pictureView = (SimpleDraweeView)findView(R.id.imageview_picture);
		markImage = findView(R.id.video_mark_image);

		pictureView.setOnClickListener(this);
		markImage.setOnClickListener(this);
		loadPicture();
	}

	@Override
	public void onRgbFrame(int[] rgb, int time)
	{
		super.onRgbFrame(rgb, time);
		if (lastProgress != time) {
			Message msg = handler.obtainMessage(progressMessage);
			msg.arg1 = time;
			lastProgress = time;
			handler.sendMessage(msg);
		}
	}

	@Override
	public void startPlayer()
	{
		int state = player.getPlayState();
		// Delegates to the base class only in states 1, 3 and 6; in any other state the call does
		// nothing.
		if (state == 1 || state == 3 || state == 6) {
			super.startPlayer();
		}
	}

	@Override
	public void onVideoSize(int width, int height)
	{
		super.onVideoSize(width, height);
		if (playView != null) {
			playView.setViewRatio((float)width / height);
		}
	}

	@Override
	public void onError(int what, String message)
	{
		do {
			if (isAlive() == false) {
				break;
			}

			switch (what) {
			case 1:
				updatePlayState(3);
				break;
			case 2:
				updatePlayState(3);
				// Resetting the last posted time lets the next frame post a progress update even
				// if its time matches the one seen before the error.
				lastProgress = 0;
				break;
			default:
				break;
			}
		} while (false);
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container)
	{
		if (mediaItem.screen_type == 1) {
			contentView = inflater.inflate(R.layout.fragment_browse_video2, container, false);
		} else {
			contentView = inflater.inflate(R.layout.fragment_browse_video, container, false);
		}
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return contentView;
	}
}
