package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen dimension helpers.
 *
 * display_metrics is cached from the first getScreenWidth/getScreenHeight call.
 */
public abstract class DisplayUtil {

    /**
     * Shared by all callers and set by whichever getter first runs with a non-null context. It is
     * never reassigned here after that.
     */
    public static DisplayMetrics display_metrics;

    public static int getScreenWidth(Context context) {
        if (display_metrics == null) {
            // With nothing cached and no context, 0 is returned instead of throwing.
            if (context == null) return 0;
            display_metrics = context.getResources().getDisplayMetrics();
        }
        return display_metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        if (display_metrics == null) {
            if (context == null) return 0;
            display_metrics = context.getResources().getDisplayMetrics();
        }
        return display_metrics.heightPixels;
    }

    /** Returns true when the device is currently in portrait orientation. */
    public static boolean isPortrait(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** Converts density-independent pixels to real pixels (rounded). */
    public static int dpToPx(Context context, int dp) {
        // Adding 0.5 rounds non-negative results to nearest. For example, 10 dp at density 2.625
        // gives 26.25 + 0.5, truncated to 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Returns the pixel height for a given screen width using a 16:9 aspect ratio. */
    public static int getHeightFor16x9(Context context) {
        // For example, width 1080 gives 607.5 + 0.5, truncated to 608. Uses the cached width, so
        // it is 0 when nothing is cached and the context is null.
        return (int) ((double) getScreenWidth(context) * 9.0d / 16.0d + 0.5d);
    }
}
