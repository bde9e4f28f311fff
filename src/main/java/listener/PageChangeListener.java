package listener;

/**
 * Told which page of a paged view is now shown.
 */
public interface PageChangeListener {
    void onPageSelected(int position);
}
