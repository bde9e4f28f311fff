package alexa;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The Amazon Alexa app on this phone: account linking opens the app-to-app link when it is
 * installed, else the web fallback.
 */
public class AlexaApp {

    public static final String PACKAGE_NAME = "com.amazon.dee.app";

    public static boolean isInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
