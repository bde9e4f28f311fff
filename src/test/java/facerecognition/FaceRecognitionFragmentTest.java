package facerecognition;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.DataResponse;
import com.cydedex.facedetect.dredge.FaceRecognitionListActivity;
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.facedetect.register.FaceDectectTagActivity;
import com.cydedex.facedetect.register.FaceSelectActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragmentTest;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import account.LoginManager;
import app.cytelin.FaceEditNameFragment;
import cloudstub.CloudServer;

/** Me, then Face recognition: a face a camera saw is named through the register pages and listed as known. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceRecognitionFragmentTest {
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        cloud.registerAccount("ann@example.com", "secret");
        cloud.addHardware(new JSONObject().put("device_id", "CAM0000001").put("dev_type", 0)
                .put("dev_name", "Porch").put("channel_count", 1));
        cloud.bindDevice("ann@example.com", "CAM0000001", "Porch");
        final int[] signedIn = {Integer.MIN_VALUE};
        LoginManager.loginByEmail("ann@example.com", "secret", "", "", (r, json) -> signedIn[0] = r);
        await(() -> signedIn[0] != Integer.MIN_VALUE);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    /** A LoadingBtn takes its taps on its inner text. */
    private static void tap(View loadingBtn) {
        loadingBtn.findViewById(AppResources.id.loading_btn_txt).performClick();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The face's picture (drawn pixels) shows in the faces to name, in the pictures to choose from and as the named one's portrait;
     * each register page shows its bar (title, back, menu), and Next is off until a picture is chosen. */
    @Test
    public void anUnknownFaceIsNamedAndListedAsKnown() throws Exception {
        cloud.addFace("CAM0000001", Screens.cloudPicture(0x2060D0));
        StandardActivity page = facePage();
        View add = page.findViewById(AppResources.id.btn_add);
        await(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(AppResources.id.rl_empty_content).getVisibility());

        tap(add);
        FaceDectectAddActivity faceList = open(FaceDectectAddActivity.class, next());
        Screens.bar(faceList, "<-", "Register Face", "Clear Faces");
        RecyclerView faces = faceList.findViewById(AppResources.id.mRc_Face);
        View face = await(() -> faces.getChildAt(0));
        await(() -> Screens.draws(face.findViewById(AppResources.id.mIv0), 0x2060D0));
        face.performClick();
        FaceSelectActivity select = open(FaceSelectActivity.class, next());
        Screens.bar(select, "<-", "Register Face", "Select All");
        View nextButton = select.findViewById(AppResources.id.btn_next).findViewById(AppResources.id.loading_btn_txt);
        assertFalse(nextButton.isEnabled()); // no picture chosen yet
        GridView pictures = select.findViewById(AppResources.id.mGv);
        View picture = await(() -> pictures.getChildAt(0)).findViewById(AppResources.id.mIv);
        await(() -> Screens.draws(picture, 0x2060D0));
        picture.performClick();
        assertTrue(nextButton.isEnabled());
        picture.performClick();
        assertFalse(nextButton.isEnabled());
        DeviceSettingFragmentTest.clickMenuItem(select, 18); // Select All
        Screens.bar(select, "<-", "Register Face", "Clear Selection");
        assertTrue(nextButton.isEnabled());
        nextButton.performClick();
        FaceDectectTagActivity tag = open(FaceDectectTagActivity.class, next());
        Screens.bar(tag, "<-", "Register Face");
        ((EditText) tag.findViewById(AppResources.id.mEt_name)).setText("Ann");
        tap(tag.findViewById(AppResources.id.btn_next));

        // the cloud keeps Ann with the face, and the page lists her again (no unknown face left)
        GridView known = page.findViewById(AppResources.id.mGvPortrait);
        await(() -> known.getVisibility() == View.VISIBLE && known.getAdapter().getCount() == 1);
        View ann = await(() -> known.getChildAt(0));
        assertEquals("Ann", ((TextView) ann.findViewById(AppResources.id.mTv_name)).getText().toString());
        await(() -> Screens.draws(ann.findViewById(AppResources.id.mIv_portrait), 0x2060D0)); // her portrait: the face named
        assertEquals(View.GONE, add.getVisibility());
    }

    /** The faces-to-name page's Clear Faces, confirmed, deletes the unknown faces: the page closes, none is left to name. */
    @Test
    public void clearFacesLeavesNoneToName() throws Exception {
        cloud.addFace("CAM0000001", Screens.cloudPicture(0x2060D0));
        StandardActivity page = facePage();
        View add = page.findViewById(AppResources.id.btn_add);
        await(() -> add.getVisibility() == View.VISIBLE);
        tap(add);
        FaceDectectAddActivity faceList = open(FaceDectectAddActivity.class, next());
        DeviceSettingFragmentTest.clickMenuItem(faceList, 3); // Clear Faces
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(faceList::isFinishing);
        await(() -> add.getVisibility() == View.GONE);
    }

    /** Renaming a person the cloud no longer knows (forgotten on another phone) says the name was not saved. */
    @Test
    public void renameOfAForgottenPersonSaysItFailed() throws Exception {
        DataResponse.FaceQueryData.DeviceFace ann = new Gson().fromJson("{\"people_id\":\"p9\",\"face_name\":\"Ann\"}",
                DataResponse.FaceQueryData.DeviceFace.class);
        StandardActivity page = open(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StandardActivity.class).putExtra("extra_fragment", FaceEditNameFragment.class).putExtra("face_item", ann));
        View edit = Screens.page(page).getView();
        ((InputEditTextView) edit.findViewById(AppResources.id.iet_editname)).setText("Anna");
        edit.findViewById(AppResources.id.text_right).performClick();
        await(() -> page.getString(R.string.usererr_nice_filed).equals(ShadowToast.getTextOfLatestToast()));
    }

    private StandardActivity facePage() throws Exception {
        return open(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StandardActivity.class).putExtra("extra_fragment", FaceRecognitionFragment.class));
    }

    /** Face Recognition's devices row, once the three devices are loaded, opens Supported Devices: one bar, its title and back arrow. */
    private FaceRecognitionListActivity supportedDevices() throws Exception {
        StandardActivity page = facePage();
        View devices = page.findViewById(AppResources.id.item_face_recognition);
        await(() -> ((TextTextItemView) devices).getValueView().getText().toString().equals("3 devices"));
        devices.performClick();
        FaceRecognitionListActivity list = open(FaceRecognitionListActivity.class, next());
        Screens.bar(list, "<-", "Supported Devices");
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Supported Devices: a row per camera, named, with its picture, showing what it can do (no face recognition; a
     * cloud plan and the switch; no plan and Subscribe); the switch turns the camera's face recognition on on the
     * cloud, which the page shows when opened again, and off. A plan's line shows its kind, not the device's type:
     * the stand-in holds no plan kind, so a recorder and a camera with a plan show the same, no line. */
    @Test
    public void supportedDevicesSwitchFaceRecognition() throws Exception {
        String picture = Screens.cloudPicture(0x2060D0);
        for (String name : new String[]{"Yard", "Hall"}) { // Yard a recorder, Hall a camera
            cloud.addHardware(new JSONObject().put("device_id", name).put("dev_type", name.equals("Yard") ? 1 : 0).put("ipenable", 1));
            cloud.bindDevice("ann@example.com", name, name).put("image_url", new JSONArray().put(new JSONObject()
                    .put("1", picture).put("2", picture).put("3", picture)));
        }
        cloud.addCloudRecording("Yard", 0, 60);
        RecyclerView rows = supportedDevices().findViewById(AppResources.id.lv_face_recognition_list);
        await(() -> rows.getChildCount() == 3);
        View porch = rows.getChildAt(0), yard = rows.getChildAt(1), hall = rows.getChildAt(2);
        assertEquals("Porch", text(porch, AppResources.id.tv_title));
        assertEquals("Face recognition cannot be turned on for this device.", text(porch, AppResources.id.tv_subscribed));
        assertEquals(View.VISIBLE, porch.findViewById(AppResources.id.img1).getVisibility());
        assertEquals(View.GONE, porch.findViewById(AppResources.id.sw).getVisibility());
        assertEquals(View.GONE, porch.findViewById(AppResources.id.btn_subscribe).getVisibility());
        assertEquals("Yard", text(yard, AppResources.id.tv_title));
        await(() -> Screens.draws(yard.findViewById(AppResources.id.img), 0x2060D0));
        assertEquals("", text(yard, AppResources.id.tv_subscribed));
        assertEquals(View.VISIBLE, yard.findViewById(AppResources.id.sw).getVisibility());
        assertEquals(View.GONE, yard.findViewById(AppResources.id.btn_subscribe).getVisibility());
        assertEquals("Face recognition needs a cloud subscription.", text(hall, AppResources.id.tv_subscribed));
        assertEquals(View.GONE, hall.findViewById(AppResources.id.sw).getVisibility());
        assertEquals(View.VISIBLE, hall.findViewById(AppResources.id.btn_subscribe).getVisibility());

        yard.findViewById(AppResources.id.toggle_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(() -> "On".equals(ShadowToast.getTextOfLatestToast()));
        cloud.addCloudRecording("Hall", 0, 60);
        RecyclerView again = supportedDevices().findViewById(AppResources.id.lv_face_recognition_list);
        await(() -> again.getChildCount() == 3);
        View yardAgain = again.getChildAt(1);
        assertEquals(text(yardAgain, AppResources.id.tv_subscribed), text(again.getChildAt(2), AppResources.id.tv_subscribed));
        assertEquals(1, ((LoadingSwitch) yardAgain.findViewById(AppResources.id.sw)).getSwitchState());
        yardAgain.findViewById(AppResources.id.toggle_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        await(() -> "Off".equals(ShadowToast.getTextOfLatestToast()));
    }
}
