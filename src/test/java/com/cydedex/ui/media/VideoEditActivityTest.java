package com.cydedex.ui.media;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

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

import java.io.File;
import java.nio.file.Files;

/** The video editor: an edit whose ffmpeg run fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class VideoEditActivityTest {

    /** A filter on a file that is no video fails: the loading dialog goes and a toast says so. */
    @Test
    public void aFailedFilterSaysSo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File clip = new File(app.getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), "not a video".getBytes());
        ActivityController<VideoEditActivity> edit = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent(app, VideoEditActivity.class).putExtra("video_edit_path", clip.getPath()));
        edit.get().setTheme(R.style.AppTheme);
        edit.setup();

        edit.get().applyFilter(1);
        await(() -> !edit.get().loadingDialog.isShowing());
        assertEquals(app.getString(R.string.tip_operation_failed), ShadowToast.getTextOfLatestToast());
    }
}
