package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.cydedex.Screens.await;
import static com.cydedex.Screens.click;
import static com.cydedex.Screens.idle;
import static com.cydedex.Screens.open;
import static com.cydedex.Screens.page;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adddevice.qrcode.DeviceAddFinishFragment;
import app.adddevice.qrcode.DeviceIdInputFragment;
import app.adddevice.qrcode.FindTroubleFragment;
import app.adddevice.qrcode.ScanFragment;
import app.devadd2.ConnectPhoneTipFragment;
import app.devadd2.DeviceNameFragment;

import cloudstub.CloudServer;

import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.login.EmailRegisterActivity;
import com.cydedex.ui.login.Splash;
import com.cydedex.ui.login.StartActivity;
import com.cydedex.ui.login.register.RegisterBaseInfoFragment;
import com.cydedex.ui.login.register.RegisterLocationFragment;
import com.cydedex.ui.login.register.RegisterVerifyFragment;

import com.cydedex.library.base.FragmentNavigator;
import devadd.AddDeviceBaseFragment.AddDeviceStatus;
import devadd.AddDeviceFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;


/**
 * End to end: from the launcher a new user registers by e-mail with the code the cloud
 * stand-in sent, is signed in, sees no devices on Home, adds a camera by its typed id (the device
 * SDK stand-in answers the search, the cloud binds it) and sees it listed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class NewUserTest {
    private static final String CAMERA = "cam200000000001";

    @Test
    public void newUserRegistersAddsACameraByItsIdAndSeesItOnHome() throws Exception {
        CloudServer cloud = CloudServer.start();
        cloud.addHardware(new JSONObject().put("device_id", CAMERA).put("dev_type", 0).put("dev_name", "IPC")
                .put("device_model", "M2").put("add_mode", 2));
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the phone is on Wi-Fi only
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        Robolectric.buildActivity(Splash.class).setup();
        StartActivity start = open(StartActivity.class);
        // a new install loads the vendor's default hosts: the hosts table is pointed at the stand-in
        cloud.pointUrlConfig();
        start.findViewById(R.id.btn_register).findViewById(R.id.loading_btn_txt).performClick();

        Activity register = open(EmailRegisterActivity.class);
        Screens.bar(register, "<-", "Create Account");
        ((InputEditTextView) register.findViewById(R.id.register_edit_email)).setText("new@example.com");
        ((InputEditTextView) register.findViewById(R.id.register_edit_password)).setText("secret123");
        ((InputEditTextView) register.findViewById(R.id.register_edit_repassword)).setText("secret123");
        ((CheckBox) register.findViewById(R.id.mCheckBox)).setChecked(true);
        assertTrue(register.findViewById(R.id.register_submit).isEnabled());
        click(register, R.id.register_submit);

        FragmentActivity steps = (FragmentActivity) await(Screens::next);
        assertTrue(page(steps) instanceof RegisterVerifyFragment);
        ((InputEditTextView) steps.findViewById(R.id.it_verify_code)).setText(cloud.lastCode("new@example.com"));
        click(steps, R.id.verify_submit);
        await(() -> page(steps) instanceof RegisterBaseInfoFragment);
        assertEquals("Your name and date of birth help us set up your account.",
                ((TextView) steps.findViewById(R.id.tips)).getText().toString());
        ((InputEditTextView) steps.findViewById(R.id.register_edit_first_name)).setText("Ann");
        ((InputEditTextView) steps.findViewById(R.id.register_edit_last_name)).setText("Lee");
        steps.findViewById(R.id.register_edit_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(steps, R.id.register_next);
        await(() -> page(steps) instanceof RegisterLocationFragment);
        click(steps, R.id.register_submit);

        // signed in: the guide of a first start, then Home with no devices
        Activity guide = await(Screens::next);
        androidx.viewpager.widget.ViewPager pager = guide.findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        Fragment last = ((FragmentActivity) guide).getSupportFragmentManager().getFragments()
                .get(((FragmentActivity) guide).getSupportFragmentManager().getFragments().size() - 1);
        last.getView().findViewById(R.id.btn_introduce_start).performClick();
        MainActivity main = open(MainActivity.class);
        ListView list = main.findViewById(R.id.dev_list);
        await(() -> main.findViewById(R.id.ll_no_devices).getVisibility() == View.VISIBLE);
        assertEquals(0, devices(list).getCount());

        // Home's add button opens the add-device host on its menu
        main.findViewById(R.id.mIv_add).performClick();
        Intent addIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, addIntent).setup().get();
        idle();
        assertTrue(page(add) instanceof AddDeviceFragment);
        // the typed-id page sits behind the scan page's trouble list, which this build's brand does not
        // route to (the scan page opens it for the main brand): it is opened as the scan page does
        ((FragmentNavigator) add).setFragmentHidden(
                FindTroubleFragment.newInstance(new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_QRCODE)), true);
        idle();
        add.findViewById(R.id.item_scan_bar_code).performClick();
        await(() -> page(add) instanceof ScanFragment);
        add.findViewById(R.id.tv_manual_input_device_id).performClick();
        await(() -> page(add) instanceof DeviceIdInputFragment);
        ((InputEditTextView) add.findViewById(R.id.edit_device_id)).setText(CAMERA);
        add.findViewById(R.id.tv_next).performClick();
        await(() -> page(add) instanceof ConnectPhoneTipFragment);
        add.findViewById(R.id.tv_next).performClick();
        await(() -> page(add) instanceof DeviceNameFragment);
        ListView names = add.findViewById(R.id.lv_device_list);
        View row = names.getAdapter().getView(0, null, names);
        ((android.widget.EditText) row.findViewById(R.id.edit_name)).setText("Porch");
        add.findViewById(R.id.tv_next).performClick();
        await(() -> page(add) instanceof DeviceAddFinishFragment);
        click(add, R.id.btn_done);
        assertTrue(add.isFinishing());

        shadowOf(main).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        await(() -> devices(list).getCount() == 1);
        View shown = devices(list).getView(0, null, list);
        assertEquals("Porch", ((TextView) shown.findViewById(R.id.tv_device_name)).getText().toString());
        cloud.stop();
    }

    private static ListAdapter devices(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }
}
