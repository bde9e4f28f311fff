package facerecognition;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cydedex.AppResources;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.http.LocalCloud;
import app.http.UrlConfig;

/** Job 31: Me, then Face recognition: the known people of the account's cameras. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class FaceRecognitionFragmentTest {
    private LocalCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new LocalCloud();
        cloud.signIn();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private StandardActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", FaceRecognitionFragment.class);
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        LocalCloud.await(() -> cloud.received.containsKey(UrlConfig.faceRecognitionPath));
        return controller.get();
    }

    @Test
    public void knownPeopleAreShownAndUnknownFacesOffered() throws Exception {
        cloud.reply(UrlConfig.faceRecognitionPath, "{\"result\":\"ok\",\"data\":{"
                + "\"devlist\":[{\"physical_id\":\"cam1\",\"device_name\":\"Porch\",\"faceswitch\":1}],"
                + "\"regfacemember\":[{\"people_id\":\"p1\",\"face_name\":\"Ann\"},{\"people_id\":\"p2\",\"face_name\":\"Bob\"}],"
                + "\"noregfacemember\":[{\"face_id\":[\"f9\"],\"face_url\":[\"http://127.0.0.1/f9.jpg\"]}]}}");

        StandardActivity activity = open();

        assertEquals("tok-1", cloud.received.get(UrlConfig.faceRecognitionPath).get("token"));
        GridView grid = (GridView) activity.findViewById(AppResources.id.mGvPortrait);
        LocalCloud.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(AppResources.id.btn_add).getVisibility());
    }

    @Test
    public void noKnownPeopleShowsTheEmptyPage() throws Exception {
        cloud.reply(UrlConfig.faceRecognitionPath, "{\"result\":\"ok\",\"data\":{"
                + "\"devlist\":[],\"regfacemember\":[],\"noregfacemember\":[]}}");

        StandardActivity activity = open();

        LocalCloud.await(() -> activity.findViewById(AppResources.id.rl_empty_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(AppResources.id.mGvPortrait).getVisibility());
        assertEquals(View.GONE, activity.findViewById(AppResources.id.btn_add).getVisibility());
    }
}
