package com.ixviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import com.evdavel.JsSide;
import com.evdavel.JsSide.Answer;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The "IxviZa" camera bridge's rules: what it needs before it talks to the SDK, the push session, file access. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IxviZaModuleTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final IxviZaModule module = new IxviZaModule(context);

  @Test
  public void initializeAndConnectRefuseMissingParameters() {
    Answer init = new Answer();
    module.initialize("", 1.0, init);
    assertEquals("no_uuid", init.await().code);
    Answer connect = new Answer();
    module.connect(JavaOnlyMap.of("acc_srv_ip", "server", "token_id", "t", "client_id", "c", "acc_srv_port", 8000), connect);
    assertEquals("bad_params", connect.await().code);
    Answer noPort = new Answer();
    module.connect(JavaOnlyMap.of("acc_srv_ip", "server", "token_id", "t", "client_id", "c", "cid", "d"), noPort);
    assertEquals("bad_params", noPort.await().code);
  }

  @Test
  public void deviceNamesAreKeptOnlyForTheSignedInSession() {
    assertEquals(true, answer(p -> module.setNotificationAccessToken("token-a", p)));
    assertEquals(false, answer(p -> module.setNotificationDeviceNames("{\"S1\":\"Porch\"}", "token-b", p)));
    assertEquals(false, answer(p -> module.setNotificationDeviceNames("not json", "token-a", p)));
    assertEquals(true, answer(p -> module.setNotificationDeviceNames("{\"S1\":\"Porch\"}", "token-a", p)));
    SharedPreferences prefs = context.getSharedPreferences("syvefen_notification_session", 0);
    assertEquals("{\"S1\":\"Porch\"}", prefs.getString("device_names", null));
    module.setNotificationAccessToken(null, new Answer());
    assertNull(prefs.getString("device_names", null));
    assertFalse(prefs.getBoolean("signed_in", true));
  }

  @Test
  public void recordingCodecReadsOnlyDownloadedSegments() throws Exception {
    File outside = new File(context.getCacheDir(), "segments2/clip.tfseg");
    outside.getParentFile().mkdirs();
    outside.createNewFile();
    Answer answer = new Answer();
    module.recordingCodec(new File(context.getCacheDir(), "segments/../segments2/clip.tfseg").getPath(), "", answer);
    assertNull(answer.await().value);
    assertNull(answer.code);
  }

  @Test
  public void aSegmentCancelledWhileItsBodyArrivesIsNotSaved() throws Exception {
    JsSide js = new JsSide();
    context.attachJavaScript(js);
    CountDownLatch cancelled = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/seg", exchange -> {
      exchange.sendResponseHeaders(200, 2048);
      OutputStream out = exchange.getResponseBody();
      try {
        out.write(new byte[1024]);
        out.flush();
        cancelled.await(30, TimeUnit.SECONDS);
        out.write(new byte[1024]);
        out.close();
      } catch (IOException | InterruptedException ignored) {
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    try {
      Answer download = new Answer();
      module.downloadSegment("http://127.0.0.1:" + server.getAddress().getPort() + "/seg", null, "body", download);
      js.awaitEvent("onSegmentProgress");
      module.cancelSegment("body");
      cancelled.countDown();
      assertNull(download.await().value);
      assertNull(download.code);
      assertFalse(new File(context.getCacheDir(), "segments/body.tfseg").exists());
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void cancelStopsTheNewerDownloadOfAKeyAfterTheOlderOneEnds() throws Exception {
    CountDownLatch first = new CountDownLatch(1);
    CountDownLatch second = new CountDownLatch(1);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/first", exchange -> reply(exchange, first));
    server.createContext("/second", exchange -> reply(exchange, second));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      Answer older = new Answer();
      module.downloadSegment(base + "/first", null, "same", older);
      Answer newer = new Answer();
      module.downloadSegment(base + "/second", null, "same", newer);
      first.countDown();
      assertNotNull(older.await().value);
      module.cancelSegment("same");
      second.countDown();
      assertNull(newer.await().value);
      assertNull(newer.code);
    } finally {
      server.stop(0);
    }
  }

  private static void reply(com.sun.net.httpserver.HttpExchange exchange, CountDownLatch go) {
    try {
      go.await(30, TimeUnit.SECONDS);
      exchange.sendResponseHeaders(200, 4);
      exchange.getResponseBody().write(new byte[4]);
      exchange.close();
    } catch (IOException | InterruptedException ignored) {
    }
  }

  private static Object answer(java.util.function.Consumer<Answer> call) {
    Answer answer = new Answer();
    call.accept(answer);
    return answer.await().value;
  }
}
