/*
 * isEnabled returns true unconditionally, so every check passes.
 */
package app.util2;

public abstract class SupportCheck {

    public static boolean isEnabled() {
        return true;
    }

}
