/*
 * Opens a classpath resource by absolute path and wraps it in a buffered stream for dictionary
 * loading.
 */
package app.pinyin;

import java.io.BufferedInputStream;

/**
 * Open resources included in JAR
 */

abstract class ResourceStreams {
    static BufferedInputStream openResource(String path)
    {
        return new BufferedInputStream(ResourceStreams.class.getResourceAsStream(path));
    }
}
