package com.cydedex;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's connectivity, held for every test and the start command (robolectric.properties): a phone
 * keeps the connectivity broadcast sticky and hands it to each receiver registered for it, on the
 * receiver's thread once registering has returned. The program counts on that: MainActivity's
 * CydedexReceiver connects the device SDK on it, and CydedexService and CydeDexJobService set their
 * listener after registering. Robolectric keeps no such broadcast, and hands its sticky broadcasts
 * over inside registerReceiver.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ConnectedHost extends ShadowContextImpl {
    @RealObject
    private Context real;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return connectivity(receiver, filter, null, super.registerReceiver(receiver, filter));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return connectivity(receiver, filter, null, super.registerReceiver(receiver, filter, flags));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler) {
        return connectivity(receiver, filter, handler, super.registerReceiver(receiver, filter, permission, handler));
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler handler, int flags) {
        return connectivity(receiver, filter, handler, super.registerReceiver(receiver, filter, permission, handler, flags));
    }

    private Intent connectivity(BroadcastReceiver receiver, IntentFilter filter, Handler handler, Intent sticky) {
        if (sticky != null || !filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return sticky;
        }
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (receiver != null) {
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> {
                // not to a receiver unregistered in the meantime
                if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                        .anyMatch(w -> w.broadcastReceiver == receiver)) {
                    receiver.onReceive(real, intent);
                }
            });
        }
        return intent;
    }
}
