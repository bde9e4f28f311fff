package com.cydedex.ui.livechat;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetDef;
import com.cydedex.ui.service.TimerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.http.LocalCloud;
import app.http.UrlConfig;

/**
 * The live chat with the helper (the contacts page's helper row), signed in through the older
 * request layer (UserManager): an open conversation loads its history, then polls for new messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class LiveChatActivityTest {
    private LocalCloud cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    /** An open conversation whose history has no message yet shows its list and polls for new ones. */
    @Test
    public void anOpenConversationWithAnEmptyHistoryPollsForMessages() throws Exception {
        cloud = new LocalCloud();
        String host = UrlConfig.hostUrl(UrlConfig.HostType.HOST_TYPE_ACCESS);
        NetDef.Url.UserLogin = host + "/user/usrlogin";
        NetDef.Url.SERVICE_CHATGETINFO = host + "/service/chat_get_info";
        NetDef.Url.SERVICE_CHATHISTORY = host + "/service/chat_history";
        NetDef.Url.SERVICE_CHATGETMSGBYMID = host + "/service/chat_get_msg_by_mid";
        cloud.reply("/user/usrlogin", "{\"result\":\"ok\",\"token\":\"tok-1\",\"data\":{\"id\":\"u1\",\"email\":\"ann@example.com\"}}")
                .reply("/service/chat_get_info", "{\"result\":\"ok\",\"data\":{\"token\":\"c1\",\"status\":1,\"welcome\":\"Hi\"}}")
                .reply("/service/chat_history", "{\"result\":\"ok\",\"data\":[],\"addition\":0}");
        int[] login = {Integer.MIN_VALUE};
        UserManager.reqLogin("ann@example.com", "secret", result -> login[0] = result);
        await(() -> login[0] != Integer.MIN_VALUE && UserManager.IsLoginSuccess());

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class),
                Robolectric.buildService(TimerService.class).create().get().onBind(null));
        ActivityController<LiveChatActivity> chat = Robolectric.buildActivity(LiveChatActivity.class);
        chat.get().setTheme(R.style.AppTheme);
        chat.setup();
        await(() -> chat.get().mAdapter != null && cloud.received.containsKey("/service/chat_get_msg_by_mid"));
        assertEquals("0", cloud.received.get("/service/chat_get_msg_by_mid").get("msgid"));
    }
}
