/*
 * Process-wide holder for a vibration that runs until cancelled. getInstance must be called first,
 * because it saves the application context that startVibrate needs. startVibrate does nothing
 * while a vibration is active. cancelVibrate stops it and clears the instance, but the saved
 * context remains.
 */
package app.util2;

import android.content.Context;
import android.os.Vibrator;

public class VibratorHelper {
    private static VibratorHelper instance;

    private static Vibrator vibrator = null;
    private static Context appContext;


    public static synchronized VibratorHelper getInstance(Context context){
        if (instance == null){
            instance = new VibratorHelper();
        }
        if (appContext==null){
            // Only the first caller's context is kept, as its application context so it outlives
            // any activity.
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    public static synchronized void startVibrate(){
        if (vibrator == null) {
            vibrator = (Vibrator) appContext.getSystemService(
                    Context.VIBRATOR_SERVICE);
            // Vibrates for Integer.MAX_VALUE milliseconds, which effectively runs until
            // cancelVibrate.
            vibrator.vibrate(Integer.MAX_VALUE);
        }
    }

    public static synchronized void cancelVibrate(){
        if(vibrator != null) {
            vibrator.cancel();
            // Clearing the field lets the next startVibrate start a new vibration.
            vibrator = null;
        }
        if(instance != null){
            instance = null;
        }
    }

}
