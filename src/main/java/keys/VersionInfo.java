package keys;

import X3.b_2;

public abstract class VersionInfo {

    public static String getVersion() {

        // A class that cannot be loaded at runtime yields null, not an error.
        try {

            return b_2.this_.toString();
        }
        catch (NoClassDefFoundError ex) {
            return null;
        }
    }

}
