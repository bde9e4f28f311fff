package app.device.access;

import static com.cydedex.Screens.await;
import static com.cydedex.Screens.page;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import account.LoginManager;

import cloudstub.CloudServer;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.ui.MainActivity;
import app.lanravan.trigger.LanraVanTabFragment;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;

import devadd.NameDevicesFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * From a hub's accessory page the hub is set to look for accessories; the one paired to it
 * is found, named and bound under the hub, and the page then lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class AccessoryAddTest {
    @Test
    public void accessoryPairedToTheHubIsFoundNamedAndListed() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        GridView grid = addAccessory(cloud, 9, "Back door");
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Back door", ((TextView) cell.findViewById(R.id.tv_access_name)).getText().toString());
        cloud.stop();
    }

    /** A siren added so opens its page (the siren tabs) from device management. */
    @Test
    public void sirenAddedToTheHubOpensFromDeviceManagement() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        addAccessory(cloud, 17, "Siren");
        StandardActivity host = openFromDeviceManagement(Screens.main(), "Siren");
        await(() -> page(host) instanceof LanraVanTabFragment);
        cloud.stop();
    }

    /** The accessory added so is one row on Home, beside its hub, and opens from device management. */
    @Test
    public void accessoryAddedToTheHubIsListedOnceAndOpens() throws Exception {
        CloudServer cloud = CloudServer.start().pointUrlConfig();
        addAccessory(cloud, 9, "Side gate");
        MainActivity main = Screens.main();
        ListView home = main.findViewById(R.id.dev_list);
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter();
        String shown = await(() -> {
            java.util.List<String> names = new java.util.ArrayList<>();
            for (int i = 0; i < rows.getCount(); i++) {
                names.add(((TextView) rows.getView(i, null, home).findViewById(R.id.tv_device_name)).getText().toString());
            }
            java.util.Collections.sort(names);
            return names.contains("Side gate") ? names.toString() : null;
        });
        assertEquals("[Hub, Side gate]", shown);
        StandardActivity host = openFromDeviceManagement(main, "Side gate");
        await(() -> page(host) instanceof com.cydedex.ui.devset.DeviceSettingFragment && "Side gate".equals(
                ((TextView) page(host).getView().findViewById(R.id.tv_device_name)).getText().toString()));
        cloud.stop();
    }

    /** Device management opened from Home, once Home's list is saved, with a tap on the device of that name: its host. */
    private static StandardActivity openFromDeviceManagement(MainActivity main, String name) throws Exception {
        ListView home = main.findViewById(R.id.dev_list);
        await(() -> home.getAdapter() != null && ((android.widget.HeaderViewListAdapter) home.getAdapter()).getWrappedAdapter().getCount() > 0);
        // Home saves the list it loaded (cleared, then written) while it shows it; device management reads the saved
        // list, so it opens once a save started after Home's has ended
        devadd.AddDeviceTestSupport.loadDevices();
        main.findViewById(R.id.container_dev_mgr).performClick();
        StandardActivity host = Robolectric.buildActivity(StandardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView devices = await(() -> host.findViewById(R.id.lv_sort_device_list));
        int at = await(() -> {
            for (int i = 0; devices.getAdapter() != null && i < devices.getAdapter().getCount(); i++) {
                if (name.equals(((DeviceItem) devices.getAdapter().getItem(i)).device_name)) return i;
            }
            return null;
        });
        devices.performItemClick(devices.getAdapter().getView(at, null, devices), at, at);
        return host;
    }

    /** Signed in with a hub; an accessory of that type paired to it is added and named from the hub's accessory
     * page, which then lists it: its grid. */
    private static GridView addAccessory(CloudServer cloud, int type, String name) throws Exception {
        cloud.registerAccount("ann@example.com", "secret");
        cloud.addHardware(new JSONObject().put("device_id", "hub100000000001").put("dev_type", 3).put("dev_name", "Hub"));
        cloud.addHardware(new JSONObject().put("device_id", "acc100000000001").put("dev_type", type)
                .put("hub_id", "hub100000000001"));
        JSONObject hub = cloud.bindDevice("ann@example.com", "hub100000000001", "Hub");
        final int[] signedIn = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> signedIn[0] = r);
        await(() -> signedIn[0] != Integer.MIN_VALUE);

        Intent open = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", AccessListFragment.class)
                .putExtra("device_item", DeviceItem.createFromJson(hub));
        StandardActivity accessories = Robolectric.buildActivity(StandardActivity.class, open).setup().get();
        GridView grid = accessories.findViewById(R.id.item_conatiner);
        await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // the first cell is the add slot
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);

        Intent add = await(() -> shadowOf(accessories).getNextStartedActivityForResult()).intent;
        AddDeviceActivity host = Robolectric.buildActivity(AddDeviceActivity.class, add).setup().get();
        await(() -> page(host) instanceof NameDevicesFragment);
        ListView names = host.findViewById(R.id.lv_device_list);
        View row = names.getAdapter().getView(0, null, names);
        ((EditText) row.findViewById(R.id.edit_name)).setText(name);
        host.findViewById(R.id.btn_submit).performClick();
        await(host::isFinishing);

        shadowOf(accessories).receiveResult(add, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
        await(() -> grid.getAdapter().getItem(0) != null);
        return grid;
    }
}
