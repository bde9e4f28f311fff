/*
 * Returns the Kotlin standard library version as a string, or null when its classes are missing at
 * runtime.
 */
package keys;

import kotlin.KotlinVersion;

public abstract class VersionInfo {

    public static String getVersion() {

        try {

            return KotlinVersion.CURRENT.toString();
        }
        catch (NoClassDefFoundError ex) {
            return null;
        }
    }

}
