package com.cydedex.ui.media.view;

import app.player.PlayStatusCodes;

/**
 * What a live-view panel (action bar, calling bar, cloud-expiry banner) takes from its player
 * screen: the PlayStatusCodes calls, plus the panel's own visibility change.
 */
public interface CameraPlayInterface extends PlayStatusCodes {
    void onVisibilityChanged(int visibility);
}
