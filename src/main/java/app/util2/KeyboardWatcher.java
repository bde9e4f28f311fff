package app.util2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keyboard visibility callback.
 * Monitors the visible window frame height on each global layout pass to detect when the
 * soft keyboard is shown or dismissed, firing the appropriate listener callback.
 */
public class KeyboardWatcher {

    private KeyboardListener listener;
    private View decorView;
    private int lastHeight;

    /** Convenience static entry point — attaches a watcher to the given activity. */
    public static void watch(Activity activity, KeyboardListener listener) {
        // The watcher is not stored; it stays reachable through the layout listener, which is
        // never removed.
        new KeyboardWatcher(activity).setListener(listener);
    }

    public KeyboardWatcher(Activity activity) {
        this.decorView = activity.getWindow().getDecorView();

        this.decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int currentHeight = visibleFrame.height();
                System.out.println("" + currentHeight);

                // lastHeight 0 means unset, so the first layout pass only records the baseline.
                if (lastHeight == 0) {
                    lastHeight = currentHeight;
                } else {
                    if (lastHeight != currentHeight) {
                        int diff = lastHeight - currentHeight;
                        // Changes of 200 px or less neither fire a callback nor move the baseline.
                        // For example, going from 1800 to 1000 fires onKeyboardShown(800), and
                        // going back fires onKeyboardHidden(800).
                        if (diff > 200) {
                            if (listener != null) {
                                listener.onKeyboardShown(diff);
                            }
                            lastHeight = currentHeight;
                        } else {
                            diff = currentHeight - lastHeight;
                            if (diff > 200) {
                                if (listener != null) {
                                    listener.onKeyboardHidden(diff);
                                }
                                lastHeight = currentHeight;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Private, so only watch() can attach a listener; a watcher built with the constructor alone
     * reports nothing.
     */
    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public interface KeyboardListener {
        /** Called when the keyboard slides in. @param keyboardHeight decrease of the visible height in px */
        void onKeyboardShown(int keyboardHeight);

        /** Called when the keyboard slides out. @param keyboardHeight increase of the visible height in px */
        void onKeyboardHidden(int keyboardHeight);
    }
}
