package app.datacollection;

import app.event2.DeferredProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/** Decides if automatic data collection should be enabled for a Firebase App. */
public class DataCollectionSettings {

    /**
     * The same key is looked up first in the shared preferences and then in the manifest
     * meta-data.
     */
    private static final String FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED =
            "firebase_data_collection_default_enabled";

    private final SharedPreferences prefs;

    private boolean enabled;

    private final Context appContext;

    private final DeferredProvider deferred;

    public DataCollectionSettings(
            Context context, String persistenceKey, DeferredProvider deferred) {
        this.appContext = getStorageContext(context);
        // The preferences file name includes persistenceKey, so each key keeps its own stored
        // flag.
        prefs =
                this.appContext.getSharedPreferences(
                        "com.google.firebase.common.prefs:" + persistenceKey, Context.MODE_PRIVATE);

        this.deferred = deferred;
        // The flag is read once here, so later changes to the preferences or manifest are not seen
        // by isEnabled.
        enabled = readPrefsFlag();
    }

    private boolean readPrefsFlag() {
        // A stored preference wins over the manifest. The default true passed to getBoolean is
        // never used, because contains was checked first.
        return prefs.contains(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)
                ? prefs.getBoolean(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED, true)
                : readManifestFlag();
    }

    private boolean readManifestFlag() {
        try {
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo =
                        packageManager.getApplicationInfo(
                                appContext.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null
                        && applicationInfo.metaData != null
                        && applicationInfo.metaData.containsKey(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED)) {
                    return applicationInfo.metaData.getBoolean(FIREBASE_DATA_COLLECTION_DEFAULT_ENABLED);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Something went wrong reading the manifest metadata. Fall through and return the default.
        }
        // With no package manager, no meta-data, no key, or a failed lookup, collection is
        // enabled.
        return true;
    }

    /**
     * Returns the Context which will be used to read the data collection enabled/disabled flags.
     *
     * <p>On Build.VERSION_CODES.N or newer, this uses a Device Protected Storage (DPS)
     * Context. On older devices, it's the Context passed in.
     */
    private static Context getStorageContext(Context backupContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return backupContext;
        }
        // Device protected storage can be read before the user first unlocks the device after
        // boot.
        return ContextCompat.createDeviceProtectedStorageContext(backupContext);
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

}
