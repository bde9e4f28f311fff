package com.cydedex.ui.friends;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.activity.StandardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import account.ContactDao;
import account.LoginManager;
import account.MomentManager;
import app.api.FriendApi;
import app.api.MomentApi;
import app.database.DatabaseHelper;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import cloudstub.CloudServer;

/**
 * From a friend's profile: Bob opens his friend Ann's moments page, which lists what she
 * posted, and his comment on the moment's page goes to the cloud; the profile's settings give her
 * an alias, kept on the cloud and in Bob's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class FriendProfileActivityTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    /** Makes Ann and Bob friends, Ann posts when given a text, and Bob signs in; returns Ann as Bob's contact. */
    private ContactInfo bobWithFriendAnn(String annPosts) throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        String annId = cloud.registerAccount("ann@example.com", "secret");
        String bobId = cloud.registerAccount("bob@example.com", "secret");
        int[] done = {Integer.MIN_VALUE};
        signIn("bob@example.com");
        FriendApi.addFriend(annId, (r, user) -> done[0] = r);
        await(() -> done[0] == 0);
        signIn("ann@example.com");
        done[0] = Integer.MIN_VALUE;
        FriendApi.acceptFriendRequest(bobId, true, r -> done[0] = r);
        await(() -> done[0] == 0);
        if (annPosts != null) {
            done[0] = Integer.MIN_VALUE;
            MomentApi.publishMoment("1", 0, 0, annPosts, null, (r, since, item) -> done[0] = r);
            await(() -> done[0] == 0);
        }
        signIn("bob@example.com");
        DatabaseHelper.open(RuntimeEnvironment.getApplication(), bobId);
        Object[] contacts = {null};
        ContactDao.getInstance().syncContacts(false, false, (code, list) -> contacts[0] = list);
        await(() -> contacts[0] != null);
        return (ContactInfo) ((List) contacts[0]).get(0);
    }

    @Test
    public void friendsMomentTakesAComment() throws Exception {
        ContactInfo ann = bobWithFriendAnn("Spring walk");
        int[] done = {Integer.MIN_VALUE};
        FriendProfileActivity profile = open(FriendProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FriendProfileActivity.class).putExtra("extra_contact_info", ann));
        profile.findViewById(R.id.albumrelative).performClick();
        UserMomentsActivity moments = open(UserMomentsActivity.class, shadowOf(profile).getNextStartedActivity());
        ListView list = moments.findViewById(R.id.moment_list);
        await(() -> list.getAdapter().getCount() > 1); // the moment and the footer
        list.performItemClick(null, 0, 0);

        MomentDetailActivity detail = open(MomentDetailActivity.class, shadowOf(moments).getNextStartedActivity());
        EditText input = detail.findViewById(R.id.et_foot_post_content);
        input.setText("Lovely");
        detail.findViewById(R.id.btn_foot_post_send).performClick();
        await(() -> input.getText().length() == 0);
        done[0] = Integer.MIN_VALUE;
        MomentApi.fetchCommentList(((UserMomentsActivity.MomentHolder) list.getAdapter().getItem(0)).moment.momentid,
                null, 20, (r, comments, likes) -> done[0] = comments.size());
        await(() -> done[0] != Integer.MIN_VALUE);
        assertEquals(1, done[0]);
    }

    /** With the cloud away, Bob's moments kept on the phone come a page at a time, each page older than the last. */
    @Test
    public void storedMomentsPageOnToOlderOnes() throws Exception {
        bobWithFriendAnn(null);
        String bobId = LoginManager.getUserId();
        for (int i = 0; i < 22; i++) {
            int[] done = {Integer.MIN_VALUE};
            MomentManager.getInstance().uploadAndPublishMoment("Post " + i, null, (r, item) -> done[0] = r);
            await(() -> done[0] == 0);
        }
        List[] first = {null};
        MomentManager.getInstance().loadInitialMoments(bobId, items -> first[0] = items);
        await(() -> first[0] != null);
        cloud.stop();
        List[] next = {null};
        MomentManager.getInstance().loadMomentsFrom(bobId, "0", (code, reset, items) -> next[0] = items);
        await(() -> next[0] != null);
        assertEquals(2, next[0].size());
    }

    @Test
    public void aliasFromTheProfileSettingsIsKept() throws Exception {
        ContactInfo ann = bobWithFriendAnn(null);
        FriendProfileActivity profile = open(FriendProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FriendProfileActivity.class).putExtra("extra_contact_info", ann));
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) profile.findViewById(R.id.common_toolbar)).getMenu().performIdentifierAction(5, 0);
        StandardActivity settings = open(StandardActivity.class, shadowOf(profile).getNextStartedActivity());
        settings.findViewById(R.id.item_alias).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View alias = settings.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView();
        ((InputEditTextView) alias.findViewById(R.id.friend_username)).setText("Annie");
        alias.findViewById(R.id.text_right).performClick();
        await(() -> app().getString(R.string.tip_operation_success).equals(ShadowToast.getTextOfLatestToast()));

        ContactInfo[] kept = {null};
        ContactDao.getInstance().queryContact(ann.id, c -> kept[0] = c);
        await(() -> kept[0] != null);
        assertEquals("Annie", kept[0].note);
    }

    @Test
    public void anotherContactsAliasLeavesTheProfileName() throws Exception {
        ContactInfo ann = bobWithFriendAnn(null);
        FriendProfileActivity profile = open(FriendProfileActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                FriendProfileActivity.class).putExtra("extra_contact_info", ann));
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = profile.findViewById(R.id.nice_profiles_name);
        String shown = name.getText().toString();
        ContactInfo carl = new ContactInfo("carl");
        carl.note = "Carlie";
        NavigationHelper.openPlayer(new EventMessage(203, carl));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, name.getText().toString());
    }

    @Test
    public void tappingTheNameOfAUserNotYetKnownOpensNothing() throws Exception {
        bobWithFriendAnn(null);
        UserMomentsActivity moments = open(UserMomentsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                UserMomentsActivity.class).putExtra("user_id", "nobody"));
        shadowOf(Looper.getMainLooper()).idle();
        moments.findViewById(R.id.moment_head_tv_name).performClick();
        assertNull(shadowOf(moments).getNextStartedActivity());
    }

    private static <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        return controller.get();
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void signIn(String email) throws Exception {
        int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(email, "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
    }

}
