package com.ixviza;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;
import com.evdavel.JsSide.Answer;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recorder socket: a TCP connection that JavaScript opens, writes, reads and loses when the app pauses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EvdavelNvrSocketTest {
  private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final EvdavelNvrSocket sockets = new EvdavelNvrSocket(context);

  @Test
  public void talksToTheRecorderUntilTheAppPauses() throws Exception {
    try (ServerSocket recorder = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String host = InetAddress.getLoopbackAddress().getHostAddress();
      Answer open = new Answer();
      sockets.open("nvr", host, recorder.getLocalPort(), open);
      Socket peer = recorder.accept();
      assertEquals(true, open.await().value);

      Answer duplicate = new Answer();
      sockets.open("nvr", host, recorder.getLocalPort(), duplicate);
      assertEquals("NVR_SOCKET", duplicate.await().code);

      Answer write = new Answer();
      sockets.write("nvr", Base64.encodeToString("ping".getBytes(), Base64.NO_WRAP), write);
      assertEquals(true, write.await().value);
      byte[] got = new byte[4];
      InputStream in = peer.getInputStream();
      assertEquals(4, in.read(got));
      assertEquals("ping", new String(got));

      peer.getOutputStream().write("pong".getBytes());
      Answer read = new Answer();
      sockets.read("nvr", read);
      assertEquals("pong", new String(Base64.decode((String) read.await().value, Base64.NO_WRAP)));

      context.onHostPause();
      Answer closed = new Answer();
      sockets.read("nvr", closed);
      assertEquals("NVR_CLOSED", closed.await().code);
      Answer paused = new Answer();
      sockets.open("again", host, recorder.getLocalPort(), paused);
      assertEquals("NVR_SOCKET", paused.await().code);
      peer.close();
    }
    sockets.invalidate();
  }
}
