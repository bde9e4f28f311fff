package facerecognition;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.cydedex.facedetect.register.FaceDectectAddActivity;
import com.cydedex.facedetect.register.FaceDectectTagActivity;
import com.cydedex.facedetect.register.FaceSelectActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devset.DeviceSettingFragmentTest;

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


import account.LoginManager;
import cloudstub.CloudServer;

/** Job 31: Me, then Face recognition: a face a camera saw is named through the register pages and listed as known. */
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
        StandardActivity page = open(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StandardActivity.class).putExtra("extra_fragment", FaceRecognitionFragment.class));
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
        StandardActivity page = open(StandardActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StandardActivity.class).putExtra("extra_fragment", FaceRecognitionFragment.class));
        View add = page.findViewById(AppResources.id.btn_add);
        await(() -> add.getVisibility() == View.VISIBLE);
        tap(add);
        FaceDectectAddActivity faceList = open(FaceDectectAddActivity.class, next());
        DeviceSettingFragmentTest.clickMenuItem(faceList, 3); // Clear Faces
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(faceList::isFinishing);
        await(() -> add.getVisibility() == View.GONE);
    }
}
