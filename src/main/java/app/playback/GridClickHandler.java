/*
 * Handles taps in the channel grid of BasePlaybackFragment. Tapping the current channel just
 * closes the grid. Tapping another one updates the fragment's channel, time axes, date, player and
 * activity selection, then has loadChildCvr load that channel with a SelectionCallbackImpl.
 */
package app.playback;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.ui.media.CameraPlayActivity;

import app.ui.preview.MultiCameraAdapter;
import app.player.PlayStatusCodes;

/*package*/
class GridClickHandler implements MultiCameraAdapter.ItemClickListener {
    final BasePlaybackFragment fragment;

    GridClickHandler(BasePlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (fragment.channelIndex != position) {
            fragment.channelIndex = position;

            fragment.controller.onChannelSelected(position);

            fragment.portTimeView.setRange(fragment);
            fragment.landTimeView.setRange(fragment);
            fragment.selectToday();
            fragment.switchChannel(fragment.channelIndex); //PlayerFragment

            FragmentActivity activity =  fragment.getActivity();
            if (activity instanceof CameraPlayActivity) {
                ((CameraPlayActivity)activity).selectChannel(fragment.channelIndex);
            }

            fragment.multiRowScrollFrame.setVisibility(View.GONE);
            // When loadChildCvr returns false, the status is reset at once; otherwise
            // SelectionCallbackImpl resets it when loading completes.
            final boolean isRunning = fragment.loadChildCvr(fragment.channelIndex,new SelectionCallbackImpl(this));
            if (!isRunning) {
                resetStatus();
            }
        } else {
            fragment.multiRowScrollFrame.setVisibility(View.GONE);
        }
    }

    final void resetStatus() {
        // Restarts the setStatus sequence from STATUS_INITIAL for the newly selected channel.
        fragment.setStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
        fragment.setHasOptionsMenu(false);
        fragment.setHasOptionsMenu(true); // 更新菜单
    }
}
