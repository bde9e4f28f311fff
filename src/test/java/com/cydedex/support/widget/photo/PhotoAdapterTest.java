package com.cydedex.support.widget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import com.cydedex.AppResources;
import com.cydedex.Screens;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The device's pictures grid: each cell loads its picture file into its image view and shows video lengths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoAdapterTest {

    @Test
    public void cellLoadsItsLocalPicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Fresco.initialize(app);
        File picture = new File(app.getCacheDir(), "shot.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2196F3);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<LocalMedia> media = new ArrayList<>();
        media.add(new LocalMedia(picture.getPath(), 0, "image/png", 40, 30, "shot.png"));
        media.add(new LocalMedia(picture.getPath(), 65000, "video/mp4", 40, 30, "clip.mp4"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        PhotoAdapter adapter = new PhotoAdapter(activity, media, AppResources.layout.photo_adapter);
        RecyclerViewHolder image = adapter.onCreateViewHolder(parent, 0);
        RecyclerViewHolder video = adapter.onCreateViewHolder(parent, 0);
        parent.addView(image.itemView);
        parent.addView(video.itemView);
        adapter.onBindViewHolder(image, 0);
        adapter.onBindViewHolder(video, 1);

        assertEquals(View.GONE, image.getView(AppResources.id.ph_ad_tv).getVisibility());
        assertEquals(View.VISIBLE, video.getView(AppResources.id.ph_ad_tv).getVisibility());

        SimpleDraweeView draweeView = (SimpleDraweeView) image.getView(AppResources.id.ph_ad_img);
        assertTrue(draweeView.getController() != null);
        // drawn pixels: the hierarchy's placeholder alone makes hasImage() true
        Screens.await(() -> Screens.draws(draweeView, 0x2196F3));
    }
}
