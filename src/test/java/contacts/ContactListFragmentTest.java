package contacts;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.Screens;
import com.cydedex.data.ContactInfo;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.friends.FriendProfileActivity;
import com.cydedex.ui.friends.SearchNewFriendActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;


import account.LoginManager;
import app.api.FriendApi;
import app.database.DatabaseHelper;
import cloudstub.CloudServer;

/**
 * Bob finds Ann on the friend search (Contacts' add button) and asks to be friends; Ann sees the request on
 * her contact list (Me -> Contacts), accepts it on the new-friends page, and Bob joins her list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class ContactListFragmentTest {
    private CloudServer cloud;
    private String annId;
    private String bobId;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start().pointUrlConfig();
        annId = cloud.registerAccount("ann@example.com", "secret");
        bobId = cloud.registerAccount("bob@example.com", "secret");
    }

    @After
    public void tearDown() {
        DatabaseHelper.closeIfUnused();
        cloud.stop();
    }

    @Test
    public void acceptedRequestJoinsTheContactList() throws Exception {
        signIn("bob@example.com", bobId);
        ActivityController<StandardActivity> bobContacts = open(StandardActivity.class, new Intent(app(), StandardActivity.class)
                .putExtra("extra_fragment", ContactListFragment.class));
        shadowOf(bobContacts.get()).clickMenuItem(7);
        SearchNewFriendActivity search = open(SearchNewFriendActivity.class, shadowOf(bobContacts.get()).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.common_toolbar);
        ((SearchView) bar.getMenu().findItem(R.id.menu_item_add_friend).getActionView()).setQuery("ann", true);
        PullToRefreshListView found = search.findViewById(R.id.addfriend_contact_list);
        await(() -> adapterOf(found).getCount() == 1);
        found.getRefreshableView().performItemClick(null, 1, 0);
        ActivityController<StandardActivity> add = open(StandardActivity.class, shadowOf(search).getNextStartedActivity());
        bobContacts.pause().stop().destroy();
        View send = add.get().findViewById(R.id.addfriend_sumbit);
        await(() -> send.getVisibility() == View.VISIBLE);
        send.findViewById(R.id.loading_btn_txt).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app().getString(R.string.tip_people_add_friend_has_post), ShadowToast.getTextOfLatestToast());
        DatabaseHelper.closeIfUnused();

        signIn("ann@example.com", annId);
        ActivityController<StandardActivity> contacts = open(StandardActivity.class, new Intent(app(), StandardActivity.class)
                .putExtra("extra_fragment", ContactListFragment.class));
        TextView badge = contacts.get().findViewById(R.id.newfriend_num);
        await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));

        contacts.pause().stop();
        ActivityController<StandardActivity2> requests = open(StandardActivity2.class, new Intent(app(), StandardActivity2.class)
                .putExtra("extra_fragment", FriendRequestFragment.class));
        ListView requestList = requests.get().findViewById(R.id.friend_request_list);
        await(() -> requestList.getAdapter() != null && requestList.getAdapter().getCount() == 1);
        View row = requestList.getAdapter().getView(0, null, requestList);
        row.findViewById(R.id.add_friend).performClick();
        await(() -> requestList.getAdapter().getCount() == 0);
        requests.pause().stop().destroy();
        contacts.restart().resume();

        PullToRefreshListView list = contacts.get().findViewById(R.id.contact_listview);
        await(() -> {
            for (int i = 0; i < adapterOf(list).getCount(); i++) {
                if (bobId.equals(((ContactInfo) adapterOf(list).getItem(i)).id)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** On Contacts (five friends asked Ann and she accepted) the header rows open their pages, the letter index
     * down the list's side scrolls it to a touched letter (shown while touched), and a friend's row opens the profile. */
    @Test
    public void rowsAndLetterIndexTakeTouches() throws Exception {
        for (String name : new String[]{"carl", "dora", "emma", "fred", "zoe"}) {
            String id = cloud.registerAccount(name + "@example.com", "secret");
            signIn(name + "@example.com", id);
            int[] asked = {Integer.MIN_VALUE};
            FriendApi.addFriend(annId, (r, user) -> asked[0] = r);
            await(() -> asked[0] != Integer.MIN_VALUE);
            DatabaseHelper.closeIfUnused();
            signIn("ann@example.com", annId);
            int[] accepted = {Integer.MIN_VALUE};
            FriendApi.acceptFriendRequest(id, true, r -> accepted[0] = r);
            await(() -> accepted[0] == 0);
            DatabaseHelper.closeIfUnused();
        }
        signIn("ann@example.com", annId);
        StandardActivity contacts = open(StandardActivity.class, new Intent(app(), StandardActivity.class)
                .putExtra("extra_fragment", ContactListFragment.class)).get();
        PullToRefreshListView list = contacts.findViewById(R.id.contact_listview);
        await(() -> adapterOf(list).getCount() == 6); // the five and Ann herself
        assertNotNull("Ann's own row shows her account, not her id", rowNamed(list, "ann@example.com"));
        Screens.tap(contacts, (View) contacts.findViewById(R.id.civ_icon_cydedex_helper).getParent());
        assertEquals(WebActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
        Screens.tap(contacts, (View) contacts.findViewById(R.id.newfriend_num).getParent());
        assertEquals(FriendRequestFragment.class, shadowOf(contacts).getNextStartedActivity().getSerializableExtra("extra_fragment"));

        View index = contacts.findViewById(R.id.contact_list_sidebar);
        TextView bubble = contacts.findViewById(R.id.contact_list_dialog);
        float letterZ = index.getHeight() * 25.5f / 27; // "Z" of A-Z and "#"
        Screens.touch(contacts, index, index.getWidth() / 2f, letterZ, MotionEvent.ACTION_DOWN);
        assertTrue(bubble.isShown());
        assertEquals("Z", bubble.getText().toString());
        Screens.touch(contacts, index, index.getWidth() / 2f, letterZ, MotionEvent.ACTION_UP);
        assertFalse(bubble.isShown());
        View zoe = rowNamed(list, "zoe@example.com");
        assertNotNull("Zoe's row shown", zoe);
        Screens.tap(contacts, zoe);
        Intent profile = shadowOf(contacts).getNextStartedActivity();
        assertEquals(FriendProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("zoe@example.com", ((ContactInfo) profile.getSerializableExtra("extra_contact_info")).showName());
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        controller.get().setTheme(R.style.AppTheme);
        controller.setup();
        return controller;
    }

    private static ListAdapter adapterOf(PullToRefreshListView list) {
        ListAdapter adapter = list.getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The contact row on screen that shows this name, or null. */
    private static View rowNamed(PullToRefreshListView list, String name) {
        ListView rows = list.getRefreshableView();
        View found = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.tv_friend_name);
            found = shown != null && shown.getText().toString().equals(name) ? rows.getChildAt(i) : found;
        }
        return found;
    }

    private static void signIn(String email, String userId) throws Exception {
        final int[] result = {Integer.MIN_VALUE};
        LoginManager.loginByEmail(email, "secret", "", "", (r, json) -> result[0] = r);
        await(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
        DatabaseHelper.open(app(), userId);
    }

}
