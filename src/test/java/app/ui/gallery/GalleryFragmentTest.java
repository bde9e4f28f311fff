package app.ui.gallery;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.MediaItem;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.facebook.samples.zoomable.ZoomableDraweeView;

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

import java.io.File;
import java.util.List;

import account.MediaDao;
import app.database.DatabaseHelper;
import ui.picture.BrowsePictureFragment;

/**
 * A snapshot that the player saved shows in Me -> Gallery, and a tap opens the media
 * browser, which shows it on its picture page; with nothing saved the page shows its empty view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {

    @Before
    public void setUp() {
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), "gallery_user");
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
    }

    @Test
    public void savedSnapshotOpensInTheBrowser() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snap.jpg");
        MediaItem snapshot = new MediaItem(picture.getPath(), 0, "Porch");
        final int[] saved = {Integer.MIN_VALUE};
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF20A040);
        MediaDao.getInstance().updateMediaPicture(snapshot, frame, (result, item) -> saved[0] = result);
        await(() -> saved[0] != Integer.MIN_VALUE);
        assertEquals(0, saved[0]);

        ActivityController<StandardActivity> gallery = open();
        GridView grid = gallery.get().findViewById(R.id.lv_gallery_list);
        View cell = await(() -> grid.getChildAt(0));
        await(() -> Screens.draws(cell.findViewById(R.id.iv_item_image), 0x20A040));
        grid.performItemClick(cell, 0, 0);

        Intent browse = shadowOf(gallery.get()).getNextStartedActivity();
        assertNotNull(browse);
        assertEquals(MediaBrowseActivity.class.getName(), browse.getComponent().getClassName());
        assertEquals(0, browse.getIntExtra("select_index", -1));

        // the browser shows the snapshot on its picture page (drawn pixels)
        ActivityController<MediaBrowseActivity> browser = Robolectric.buildActivity(MediaBrowseActivity.class, browse);
        browser.get().setTheme(R.style.AppTheme);
        browser.setup();
        Screens.bar(browser.get(), "<-", "Image");
        List<Fragment> pages = browser.get().getSupportFragmentManager().getFragments();
        assertTrue(pages.toString(), pages.get(pages.size() - 1) instanceof BrowsePictureFragment);
        ZoomableDraweeView image = pages.get(pages.size() - 1).getView().findViewById(R.id.imageview_picture);
        await(() -> Screens.draws(image, 0x20A040));
    }

    @Test
    public void aClipListedFirstOpensThePictureAfterIt() throws Exception {
        java.util.ArrayList<MediaItem> list = new java.util.ArrayList<>();
        list.add(new MediaItem(null, MediaItem.TYPE_CLIP, "Porch"));
        list.add(new MediaItem(new File(RuntimeEnvironment.getApplication().getFilesDir(), "snap.jpg").getPath(), 0, "Porch"));
        Intent browse = new Intent(RuntimeEnvironment.getApplication(), MediaBrowseActivity.class)
                .putExtra("media_list", list).putExtra("select_index", 0);
        ActivityController<MediaBrowseActivity> browser = Robolectric.buildActivity(MediaBrowseActivity.class, browse);
        browser.get().setTheme(R.style.AppTheme);
        browser.setup();
        Screens.bar(browser.get(), "<-", "Image");
    }

    @Test
    public void emptyGalleryShowsTheEmptyView() throws Exception {
        ActivityController<StandardActivity> gallery = open();
        View empty = gallery.get().findViewById(R.id.empty_content);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((GridView) gallery.get().findViewById(R.id.lv_gallery_list)).getAdapter().getCount());
    }

    private static ActivityController<StandardActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StandardActivity.class)
                .putExtra("extra_fragment", GalleryFragment.class);
        ActivityController<StandardActivity> controller = Robolectric.buildActivity(StandardActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        return controller;
    }

}
