package listener;

/**
 * Told when the user pulls a PullToRefreshLayout far enough to ask for fresh content.
 */
public interface RefreshListener {
    void onRefresh();
}
