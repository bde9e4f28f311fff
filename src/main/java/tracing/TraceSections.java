/*
 * Static wrappers around Android Trace sections; each begin needs a matching endSection on the
 * same thread.
 */
package tracing;

import android.os.Trace;

public abstract class TraceSections {

    public static void beginSection(String name) {
        Trace.beginSection(name);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
