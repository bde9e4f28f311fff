/*
 * Declares an abstract contract that turns an input into an Intent and turns a result code and
 * Intent back into an output.
 */
package activityresult;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract {

    public abstract Intent createIntent(Context context, Object input);

    /**
     * Returns null unless a subclass overrides it.
     */
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        return null;
    }

    public abstract Object parseResult(int resultCode, Intent intent);

    public abstract static class SynchronousResult {
    }
}
