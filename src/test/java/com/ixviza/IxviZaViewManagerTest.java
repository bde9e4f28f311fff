package com.ixviza;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.evdavel.JsSide;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The "IxviZaView" component: props from JavaScript start a stream on the device SDK and report its status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxviZaViewManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ReactApplicationContext context = new ReactApplicationContext(app);
  private final JsSide js = new JsSide();
  private final IxviZaViewManager manager = new IxviZaViewManager();

  @Test
  public void alertFilePropsStartPlaybackAndAMissingFileIsReported() throws Exception {
    context.attachJavaScript(js);
    IxviZaView view = manager.createView(new ThemedReactContext(context, app));
    File clip = new File(app.getCacheDir(), "alert.h264");
    clip.createNewFile();
    manager.updateProperties(view, JavaOnlyMap.of("deviceId", "S1", "playMode", "file", "filePath", clip.getPath(), "autoPlay", true));
    assertTrue(js.awaitEvent("onPlayStatus").contains("event=startOK"));
    manager.onDropViewInstance(view);

    js.events.clear();
    IxviZaView empty = manager.createView(new ThemedReactContext(context, app));
    manager.updateProperties(empty, JavaOnlyMap.of("deviceId", "S1", "playMode", "file", "autoPlay", true));
    assertTrue(js.awaitEvent("onPlayStatus").contains("event=startFailed"));
  }
}
