package com.cydedex.disk.ui.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The album picker that the cloud-disk tab opens for a folder; with no photo ticked the
 * upload button only says so and queues nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class AlbumActivityTest {

    @Test
    public void uploadWithNothingTickedQueuesNothing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
                .putExtra("folder_id", "f1").putExtra("folder_name", "Camera");
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, intent);
        album.get().setTheme(R.style.AppTheme);
        album.setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Camera", ((TextView) album.get().findViewById(R.id.tv_folder)).getText().toString());

        album.get().findViewById(R.id.btn_upload).performClick();

        assertEquals("All File has uploaded", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(album.get()).getNextStartedActivity());
        assertFalse(album.get().isFinishing());
    }
}
