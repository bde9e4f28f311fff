/*
 * Handles a tap in the channel grid. Picking a new channel resets the fragment's axes, date,
 * player channel and activity selection, and closes the grid. Playback then restarts from
 * STATUS_INITIAL, either at once or, when loadChildCvr accepts ChannelSwitchCallback, when that
 * callback completes.
 */
package app.playback;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.player.PlayStatusCodes;
import app.ui.preview.MultiCameraAdapter;
import com.cydedex.ui.media.CameraPlayActivity;

class ChannelSelectListener implements MultiCameraAdapter.ItemClickListener {

    final BasePlaybackFragment2 fragment;

    ChannelSelectListener(BasePlaybackFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int channel) {
        // Tapping the channel already selected only closes the grid.
        if (fragment.channelIndex != channel) {
            fragment.channelIndex = channel;
            fragment.playbackController.onChannelSelected(channel);
            fragment.portTimeView.setRange(fragment);
            fragment.landTimeView.setRange(fragment);
            fragment.jumpToToday();
            fragment.switchChannel(fragment.channelIndex);
            FragmentActivity act = fragment.getActivity();
            if (act instanceof CameraPlayActivity) {
                ((CameraPlayActivity) act).selectChannel(fragment.channelIndex);
            }
            fragment.gridLayout.setVisibility(View.GONE);
            if (!fragment.loadChildCvr(fragment.channelIndex, new ChannelSwitchCallback(this))) {
                resetOptionsMenu();
            }
        } else {
            fragment.gridLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Restarts from STATUS_INITIAL and toggles the options-menu flag off and on so the menu is
     * rebuilt.
     */
    final void resetOptionsMenu() {
        fragment.setPlaybackStatus(PlayStatusCodes.PlayStatus.STATUS_INITIAL);
        fragment.setHasOptionsMenu(false);
        fragment.setHasOptionsMenu(true);
    }
}
