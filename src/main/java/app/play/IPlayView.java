package app.play;

import app.player.PlayStatusCodes;

/**
 * What a player's status view takes from its player screen: the PlayStatusCodes calls, plus the
 * start and pause of the player.
 */
public interface IPlayView extends PlayStatusCodes {
    void onPlayerStarted();

    void onPlayerPaused(int type);
}
