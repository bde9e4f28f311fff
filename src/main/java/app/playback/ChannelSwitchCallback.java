/*
 * Finishes a channel switch once the child data has loaded; if the fragment is still active, it
 * rebuilds the options menu and restarts playback.
 */
package app.playback;

import app.playback2.PlayerFragment;

class ChannelSwitchCallback implements PlayerFragment.OnFinishListener {

    final ChannelSelectListener selectListener;

    ChannelSwitchCallback(ChannelSelectListener listener) {
        this.selectListener = listener;
    }

    @Override
    public void onCompleted() {
        if (selectListener.fragment.isFragmentActive()) {
            selectListener.fragment.setHasOptionsMenu(false);
            selectListener.fragment.setHasOptionsMenu(true);
            // Cloud playback reloads its data first; resetOptionsMenu then runs prepareData again
            // through STATUS_INITIAL.
            if (selectListener.fragment instanceof CloudPlaybackFragment2) {
                selectListener.fragment.prepareData(true);
                selectListener.resetOptionsMenu();
            } else {
                selectListener.resetOptionsMenu();
            }
        }
    }
}
