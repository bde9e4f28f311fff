package app.adddevice.qrcode;

import static devadd.AddDeviceTestSupport.await;
import static devadd.AddDeviceTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.devadd2.ConnectPhoneTipFragment;
import app.devadd2.DeviceNameFragment;

import camera.CameraManager;

import cloudstub.CloudServer;

import com.cydedex.R;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import devadd.AddDeviceBaseFragment.AddDeviceStatus;
import devadd.AddDeviceTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A camera's QR label seen by the scanner (camera stand-in, real ZXing decode) or its id typed
 * in is looked up in the cloud, whose add mode picks the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class QrLabelAddTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = AddDeviceTestSupport.signedInCloud();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static AddDeviceActivity openWith(Class<? extends Fragment> first) {
        Intent extras = new Intent().putExtra("status_info", new AddDeviceStatus(AddDeviceStatus.ADD_TYPE_QRCODE));
        return AddDeviceTestSupport.open(first, extras);
    }

    @Test
    public void scannedLabelLeadsThroughTheModelsAddModeToABoundCamera() throws Exception {
        AddDeviceActivity activity = openWith(QrScanFragment.class);
        assertEquals(activity.getString(R.string.add_product), com.cydedex.Screens.title(com.cydedex.Screens.bar(activity)));
        SurfaceView preview = activity.findViewById(R.id.scanner_view);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // a label the cloud does not know: its error, and the page scans on
        CameraManager.feedImage(qrPicture("{\"sku\":\"X9\"}"));
        await(() -> activity.getString(R.string.errcode_device_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        CameraManager.feedImage(qrPicture("{\"sku\":\"M1\"}"));
        await(() -> page(activity) instanceof ConnectPhoneTipFragment);
        AddDeviceStatus status = (AddDeviceStatus) page(activity).getArguments().getSerializable("status_info");
        assertEquals(2, status.add_mode);
        assertTrue(status.adding_token.startsWith("at"));

        // mode 2: the phone searches its network for the camera, which is then named and bound
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> page(activity) instanceof DeviceNameFragment);
        AddDeviceTestSupport.typeName(activity.findViewById(R.id.lv_device_list), 0, "Hall");
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> page(activity) instanceof DeviceAddFinishFragment);
    }

    @Test
    public void typedIdIsCheckedThenLookedUp() throws Exception {
        AddDeviceActivity activity = openWith(DeviceIdInputFragment.class);
        Fragment input = page(activity);
        InputEditTextView id = activity.findViewById(R.id.edit_device_id);

        // empty: a toast, no request
        activity.findViewById(R.id.tv_next).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(
                R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip)));

        // an id the cloud does not know: its error, and the page stays
        id.setText("unknown00000001");
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> ShadowToast.getLatestToast() != null && ShadowToast.shownToastCount() == 2);
        assertSame(input, page(activity));

        id.setText(AddDeviceTestSupport.CAMERA_ID);
        activity.findViewById(R.id.tv_next).performClick();
        await(() -> page(activity) instanceof ConnectPhoneTipFragment);
    }

    @Test
    public void scannedTextRules() throws Exception {
        AddDeviceActivity activity = openWith(QrScanFragment.class);
        QrScanFragment scan = (QrScanFragment) page(activity);
        // JSON without a known key, and text that is neither JSON nor a 15-character id: invalid code
        scan.handleScanResult("{\"x\":1}");
        scan.handleScanResult("short");
        assertSame(scan, page(activity));
        // a code carrying its own add mode skips the lookup: mode 3 is a kit
        scan.handleScanResult("{\"cm\":3}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof devadd2.KitSelectFragment);
    }

    @Test
    public void updatePromptOnAPhoneWithoutAnAppStoreKeepsTheScanOpen() throws Exception {
        AddDeviceActivity activity = openWith(QrScanFragment.class);
        QrScanFragment scan = (QrScanFragment) page(activity);
        // no app answers market:// links
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // a code with an add mode this version does not know asks to update the app
        scan.handleScanResult("{\"cm\":99}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(scan, page(activity));
    }

    @Test
    public void typedIdIsCheckedAfterAnEarlierInputPageClosedWithItsKeyboardShown() throws Exception {
        // the keyboard flag is shared by all input pages; an earlier one closed while its keyboard was up
        java.lang.reflect.Field shown = DeviceIdInputFragment.class.getDeclaredField("keyboardVisible");
        shown.setAccessible(true);
        shown.setBoolean(null, true);
        try {
            AddDeviceActivity activity = openWith(DeviceIdInputFragment.class);

            // no keyboard on this page: next checks the (empty) id at once
            activity.findViewById(R.id.tv_next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.showedToast(activity.getString(
                    R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip)));
        } finally {
            shown.setBoolean(null, false);
        }
    }

    /** A QR code picture of the text, as a phone camera would see the label. */
    static Bitmap qrPicture(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
