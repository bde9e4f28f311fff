package com.cydedex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cydedex.data.BgItem;
import com.cydedex.data.TimeZoneItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The older request layer turns list replies into models of either model base. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpResultTest {

    @Test
    public void listRepliesBuildModelsAndSkipRejectedOnes() throws Exception {
        final Object[] got = new Object[3];
        new HttpResult.OnCommonListCallback<BgItem>(BgItem.class,
                (HttpResult.OnPartListListener<BgItem>) (code, list, total) -> {
                    got[0] = list;
                    got[1] = total;
                }).onHttpResult(0, new JSONObject(
                "{\"data\":[{\"bg_type\":2,\"bg_path\":\"/bg.jpg\"},{\"bg_type\":1}],\"addition\":7}"));
        List<?> bgs = (List<?>) got[0];
        assertEquals(1, bgs.size());
        assertEquals("/bg.jpg", ((BgItem) bgs.get(0)).bg_path);
        assertEquals(7, got[1]);

        new HttpResult.OnCommonListCallback<TimeZoneItem>(TimeZoneItem.class,
                (HttpResult.OnCommonListListener<TimeZoneItem>) (code, list) -> got[2] = list)
                .onHttpResult(0, new JSONObject("{\"data\":[{\"timezone\":\"Europe/Paris\",\"desc_en\":\"Paris\"}]}"));
        assertEquals("Paris", ((TimeZoneItem) ((List<?>) got[2]).get(0)).getDesc_en());
    }

    @Test
    public void failedReplyGivesNoList() throws Exception {
        final Object[] got = {"unset"};
        new HttpResult.OnCommonListCallback<BgItem>(BgItem.class,
                (HttpResult.OnCommonListListener<BgItem>) (code, list) -> got[0] = list)
                .onHttpResult(1002, new JSONObject("{\"data\":[{\"bg_type\":2,\"bg_path\":\"/bg.jpg\"}]}"));
        assertNull(got[0]);
    }

    @Test
    public void friendRequestReplyWithBadItemGivesNoSyncKey() throws Exception {
        final Object[] got = {"unset"};
        new FriendRequest.OnFriendRequestObserver((code, key, requests, accepts) -> got[0] = key)
                .onHttpResult(0, new JSONObject("{\"data\":{\"friend_synckey\":\"k2\","
                        + "\"friend_request_list\":[{\"id\":\"u1\",\"add\":0},{\"id\":\"u2\"}]}}"));
        assertNull(got[0]);
    }
}
