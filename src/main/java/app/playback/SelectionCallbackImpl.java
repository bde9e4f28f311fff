/*
 * Finishes a channel switch once loading completes. If the fragment is still ready, the menu is
 * rebuilt and the status is reset, with a CloudPlaybackFragment running prepareInitial(true)
 * first.
 */
package app.playback;

import app.playback2.PlayerFragment;

class SelectionCallbackImpl implements PlayerFragment.OnFinishListener {
    final GridClickHandler clickHandler;

    SelectionCallbackImpl(GridClickHandler clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public void onCompleted() {
        if (clickHandler.fragment.isFragmentReady()) {
            clickHandler.fragment.setHasOptionsMenu(false);
            clickHandler.fragment.setHasOptionsMenu(true); // 更新菜单

            if (clickHandler.fragment instanceof CloudPlaybackFragment) {
                clickHandler.fragment.prepareInitial(true);
                clickHandler.resetStatus();
            } else {
                clickHandler.resetStatus();
            }
        }
    }
}
