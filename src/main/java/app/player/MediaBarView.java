package app.player;

/**
 * The playback media bar (record, snapshot, clip...) as its player screen drives it: the calls of
 * PlayStatusCodes under the bar's own names.
 */
public interface MediaBarView extends PlayStatusCodes {
}
