package com.evdavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The React Native shell's start (MainActivity with its application), and the host's part: JavaScript calling the
 * native modules by name. Run: mvn -q test -Dtest=ShellTest
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class)
public class ShellTest {
  private final ActivityController<MainActivity> shell = Robolectric.buildActivity(MainActivity.class).setup();
  private final ReactInstanceManager react =
      ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager();

  @Test
  public void startCreatesThePackagesModulesAndViews() {
    for (String name : new String[] {"IxviZa", "EvdavelNvrSocket", "SyvefenStore", "SyvefenAppUpdate", "AssistantLinking"}) {
      assertNotNull(name, react.getNativeModule(name));
    }
    assertNotNull(react.getViewManager("IxviZaView"));
    assertSame(shell.get(), react.getCurrentReactContext().getCurrentActivity());
  }

  /** What the JavaScript side does: calls module methods by name and listens for their events. */
  @Test
  public void javaScriptCallsTheModules() throws Exception {
    JsSide js = new JsSide();
    ReactContext context = react.getCurrentReactContext();
    context.attachJavaScript(js);
    call("IxviZa", "initialize", "phone-uuid-1", 1.0);
    call("IxviZa", "connect", JavaOnlyMap.of("acc_srv_ip", "127.0.0.1", "acc_srv_port", 8000, "token_id", "token",
        "client_id", "client", "cid", "cid-1"));
    assertTrue(js.awaitEvent("onAccessServerStatus").contains("connected"));
    assertEquals("connected", ((JavaOnlyMap) call("IxviZa", "getStatus").value).getString("status"));
    call("SyvefenStore", "identity");
    assertEquals("not_apple", call("SyvefenStore", "receipt", false).code);
    call("AssistantLinking", "dismissBrowser");
    call("IxviZa", "shutdown");
  }

  /** Finds the @ReactMethod by name, appends a promise as JavaScript's bridge does, and prints the answer. */
  private JsSide.Answer call(String module, String method, Object... args) throws Exception {
    NativeModule target = react.getNativeModule(module);
    for (Method m : target.getClass().getMethods()) {
      if (!m.getName().equals(method) || m.getAnnotation(ReactMethod.class) == null) continue;
      Object[] all = java.util.Arrays.copyOf(args, m.getParameterCount());
      JsSide.Answer answer = new JsSide.Answer();
      boolean promised = all.length > args.length;
      if (promised) all[args.length] = answer;
      m.invoke(target, all);
      if (!promised) return answer;
      answer.await();
      System.out.println(module + "." + method + " -> " + answer);
      return answer;
    }
    throw new AssertionError("no method " + module + "." + method);
  }
}
