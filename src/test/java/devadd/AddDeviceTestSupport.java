package devadd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import account.LoginManager;
import app.database.DatabaseHelper;

import cloudstub.CloudServer;
import softapstub.CameraHotspot;

import com.cydedex.R;
import com.cydedex.ui.devadd.AddDeviceActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;

/**
 * The add-device tests' common start: a signed-in account on the cloud stand-in, the phone on Wi-Fi, and
 * one camera (model M1) that the cloud and the device SDK stand-in both know. The SDK stand-in keeps
 * its devices for the whole run, so every test uses this same camera. A camera in set-up mode serves its
 * hotspot's web server (the soft-AP stand-in), seeing the home network.
 */
public final class AddDeviceTestSupport {
    public static final String CAMERA_ID = "cam100000000001";
    public static CameraHotspot hotspot;

    private AddDeviceTestSupport() {
    }

    public static CloudServer signedInCloud() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        hotspot = CameraHotspot.start("Home");
        cloud.addHardware(new JSONObject().put("device_id", CAMERA_ID).put("dev_type", 0).put("dev_name", "IPC")
                .put("device_model", "M1").put("add_mode", 2));
        String user = cloud.registerAccount("ann@example.com", "secret");
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper.open(app, user);
        onWifi(app, "Home");
        return cloud;
    }

    /** The phone on a connected Wi-Fi network `ssid`, mobile data off (Robolectric starts it on mobile data). */
    public static void onWifi(Context context, String ssid) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(ssid);
        shadowOf(wifiInfo).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        wifi.setWifiEnabled(true);
    }

    /** Opens the host as AddDeviceActivity.launch does, with the given first page. */
    public static AddDeviceActivity open(Class<? extends Fragment> first, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddDeviceActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("extra_fragment", first);
        intent.putExtra("add_to_back_stack", true);
        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Types a name into row `row` of a names list (the row's watcher keeps it in the row's entry). */
    public static void typeName(android.widget.ListView names, int row, String name) {
        android.view.View view = names.getAdapter().getView(row, null, names);
        ((android.widget.EditText) view.findViewById(R.id.edit_name)).setText(name);
    }

    /** The page shown in the host now. */
    public static Fragment page(AddDeviceActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** Runs the main looper until done returns true (at most 30 s): Screens.await. */
    public static void await(Callable<Boolean> done) throws Exception {
        com.cydedex.Screens.await(done);
    }

    /** Loads the account's devices from the cloud into the program's store, as the Home list does. */
    public static void loadDevices() throws Exception {
        final boolean[] saved = {false};
        account.DeviceManager.getInstance().refreshDevices(new account.DeviceManager.PagedLoadCallback() {
            @Override
            public void onPage(int returnCode, boolean loadMore, java.util.List content) {
            }

            @Override
            public void onSaved(boolean success, java.util.List content) {
                saved[0] = true;
            }
        });
        await(() -> saved[0]);
    }
}
