/*
 * Shows contacts from ContactDao as a list grouped by sort letter, with a letter sidebar,
 * pull-to-refresh, and two fixed header rows: a helper chat entry with an unread badge and a
 * new-friends entry with a count. setupViews builds the views, registers refreshReceiver and
 * starts the first loads. Contacts then arrive through the loadContacts callback, which drops the
 * support contact, assigns sort letters, sorts the list and hands it to ContactAdapter. The
 * SectionIndexer methods scan the adapter's items by sort letter and serve both the sidebar jump
 * and each row's letter header and divider. Broadcasts, EventMessage codes, onStart and
 * pull-to-refresh all lead into loadContacts, loadNewFriends or updateUnreadBadge.
 */
package contacts;

import app.ui.preview.ViewFinder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.BrandConfig;
import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.BadgeViewEx;
import com.cydedex.support.widget.CircleNum;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.friends.FriendProfileActivity;
import com.cydedex.ui.friends.SearchNewFriendActivity;
import com.cydedex.ui.fragment.WebLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import account.ContactDao;
import app.http.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import app.navigation.EventMessage;
import app.navigation.NavigationHelper;
import app.prefs.UserPrefs;
import app.ui.preview.InflatingListAdapter;
import app.util2.CommonUtils;
import app.util2.UrlUtils;

@SuppressLint("ValidFragment")
public class ContactListFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener,SectionIndexer,View.OnClickListener {

    private PinyinComparator pinyinComparator;
    private PullToRefreshListView contactList;
    private TextView letterDialog;
    private SideBar sideBar;
    private CharacterParser characterParser;
    private BadgeViewEx unreadBadge;
    private View contentView,newFriendHeader,helperHeader;
    private View helperView;
    private CircleNum newFriendNum;
    /**
     * Friend requests from the last successful fetchFriendRequests result. loadNewFriends refills
     * it in place, and its size is the number the new-friend count shows, including when event 309
     * arrives.
     */
    private List newFriends = new ArrayList();
    private ContactAdapter adapter;

    /**
     * Cached by getFriendRepository; every load reads it through that getter.
     */
    private ContactDao friendRepository;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // Header rows are matched by identity, because setupViews registers this fragment as the
        // click listener of both headers.
        if (v == helperHeader) {
            openHelperChat();
        } else if (v == newFriendHeader) {
            openNewFriendsPage();
        }
    }

    @Override
    protected void initArguments(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 7 must match the check in onOptionsItemSelected, which opens the friend search
        // for it.
        MenuItem item = menu.add(Menu.NONE, 7, Menu.NONE, getString(R.string.txt_people_add_friend));
        item.setIcon(R.drawable.menu_icon_addfreind);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in setupViews, so the receiver stops calling into this
        // fragment once it is destroyed.
        getContext().unregisterReceiver(refreshReceiver);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getAdapter().getItem(position);
        // Header rows added through addHeaderView(View) carry no data item, so taps on them yield
        // null here; their own click listeners handle them instead.
        if (item != null) {
            ContactInfo contact = (ContactInfo) item;
            Intent intent = new Intent(getActivity(), FriendProfileActivity.class);
            intent.putExtra("extra_contact_info", contact);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 7) {
            Intent search = new Intent(getActivity(), SearchNewFriendActivity.class);
            startActivity(search);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh(PullToRefreshBase b) {
        loadNewFriends(false);
        // The syncContacts callback calls onRefreshComplete itself, so the indicator is stopped
        // here only when loadContacts reports false.
        if (!loadContacts(false))
            contactList.onRefreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the unread flag from preferences each time the fragment returns to the
        // foreground.
        updateUnreadBadge();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Contacts and friend requests are reloaded on every start, not only during the first
        // setup.
        loadContacts(false);
        loadNewFriends(false);
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.txt_contacts);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BrandConfig.friendsListChangedAction);
        filter.addAction(BrandConfig.chatNewMsgAction);
        // The flags overload of registerReceiver is used from API 26 on; older releases take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().registerReceiver(refreshReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            getContext().registerReceiver(refreshReceiver, filter);
        }

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();

        contactList = contentView.findViewById(R.id.contact_listview);
        // Both headers are inflated without a parent and later added to the inner ListView, helper
        // row first. List positions are therefore two higher than adapter indexes.
        newFriendHeader = LayoutInflater.from(getActivity()).inflate(R.layout.layout_people_header, null);

        sideBar = contentView.findViewById(R.id.contact_list_sidebar);
        letterDialog = contentView.findViewById(R.id.contact_list_dialog);
        sideBar.setTextView(letterDialog);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int position = getPositionForSection(s.charAt(0));
                // -1 means no contact has that sort letter, so the list stays where it is.
                if (position != -1) {
                    // The adapter index is offset by the header count. For example, a first 'B'
                    // contact at index 5 with two headers is selected at list position 7.
                    contactList.getRefreshableView().setSelection(position + contactList.getRefreshableView().getHeaderViewsCount());
                }

            }
        });

        helperHeader = LayoutInflater.from(getActivity()).inflate(R.layout.lv_header_cydedex_helper,null);
        helperView = helperHeader.findViewById(R.id.civ_icon_cydedex_helper);
        unreadBadge = new BadgeViewEx(getActivity());
        unreadBadge.setTargetView(helperView);
        unreadBadge.setBadgeMargin(20,0,0,0);
        unreadBadge.setVisibility(View.GONE);
        newFriendNum = newFriendHeader.findViewById(R.id.newfriend_num);
        ListView lv = contactList.getRefreshableView();
        lv.addHeaderView(helperHeader);
        lv.addHeaderView(newFriendHeader);
        // The adapter starts with no items; setItems in the loadContacts callback fills it.
        adapter = new ContactAdapter(context,null);
        contactList.setAdapter(adapter);
        contactList.setOnRefreshListener(this);
        contactList.setOnItemClickListener(this);

        // The first load passes true for dump, which in the callback also skips updateUnreadBadge.
        // A second load with false follows 2000 ms later.
        loadContacts(true);
        loadNewFriends(false);

        contactList.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadContacts(false);
            }
        }, 2000);
        newFriendHeader.setOnClickListener(this);
        helperHeader.setOnClickListener(this);
    }

    @Override
    protected boolean handlesEvents() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        contentView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        return contentView;
    }

    @Override
    protected void onEventComing(EventMessage msg) {
        super.onEventComing(msg);

        Logger.logInfoMessage("ContactFragment -- onEventComming() -- what = " + msg.what);
        // Codes 203 and 204 both trigger a contact reload. Code 309 carries a Boolean, which is
        // what loadNewFriends and FriendRequestFragment pass with that code.
        switch (msg.what) {
            case 203:
            case 204:
                loadContacts(false);
                break;
            case 309: {
                Boolean hasNewFriend = (Boolean) msg.obj;
                // Visibility follows the event's flag, but the number shown is this fragment's own
                // newFriends size, not a value taken from the event.
                newFriendNum.setVisibility(hasNewFriend ? View.VISIBLE : View.GONE);
                newFriendNum.setText(String.valueOf(newFriends.size()));
            }
            break;

            default:
                break;
        }

    }

    /**
     * Asks ContactDao.syncContacts for the contact list and returns that call's boolean, or false
     * when no repository is available. The list itself is applied later in the callback.
     */
    private boolean loadContacts(boolean dump) {
        if (getFriendRepository() == null) {
            return false;
        }

        return getFriendRepository().syncContacts(true, dump, new ContactDao.ContactListCallback() {
            @Override
            public void onResult(int code, List contacts) {
                // A result that arrives after the view is gone, or that has no list, is dropped
                // before any view is touched.
                if (!isViewAlive() || contacts == null) {
                    return;
                }

                // The refresh indicator is stopped for success and error codes alike.
                contactList.onRefreshComplete();
                // Removal comes before sorting, and sorting before setItems, because sortContacts
                // sets the sort letters that the section lookups and the row binding read.
                if (ErrorCodes.isSuccess(code)) {
                    //remove support
                    removeSupportContact(contacts);
                    //sort by name
                    sortContacts(contacts);
                    adapter.setItems(contacts);
                    adapter.notifyDataSetChanged();

                    // The badge is refreshed only when a livechat support id is stored and the
                    // load was not a dump load.
                    if (UserPrefs.getUserString("livechat_support_id", null) != null && !dump) {
                        updateUnreadBadge();
                    }
                }
            }
        });
    }

    /**
     * Lazily caches the ContactDao singleton; callers still check the result for null.
     */
    private ContactDao getFriendRepository() {
        if (friendRepository == null) {
            friendRepository = ContactDao.getInstance();
        }
        return friendRepository;
    }

    /**
     * Registered in setupViews for the friends-list-changed and new-chat-message actions.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A friends-list change reloads both contacts and friend requests; a new message only
            // refreshes the badge.
            if (action.equals(BrandConfig.friendsListChangedAction)) {
                loadContacts(false);
                loadNewFriends(false);
            }

            if (action.equals(BrandConfig.chatNewMsgAction)) {
                updateUnreadBadge();
            }
        }
    };

    /**
     * Passes isReload straight to fetchFriendRequests and returns that call's result, or false
     * when there is no repository.
     */
    private boolean loadNewFriends(boolean isReload) {
        if (getFriendRepository() == null) {
            return false;
        }

        return getFriendRepository().fetchFriendRequests(isReload, new ContactDao.ContactQueryCallback() {
            @Override
            public void onResult(int code, List friends) {
                Logger.logDebugMessage("newfriends=============" + friends + ",size=" + (friends != null ? friends.size() : 0));
                if (!isViewAlive()) {
                    return;
                }

                if (ErrorCodes.isSuccess(code)) {
                    // newFriends is refilled in place. An empty or null result leaves it empty,
                    // which hides the count view.
                    if (!newFriends.isEmpty()) {
                        newFriends.clear();
                    }
                    if (!CommonUtils.isListEmpty(friends)) {
                        for (ContactInfo u : (List<ContactInfo>) friends) {
                            newFriends.add(u);
                        }
                    }

                    newFriendNum.setVisibility(newFriends.size() > 0 ? View.VISIBLE : View.GONE);
                    newFriendNum.setText(String.valueOf(newFriends.size()));
                    // The flag is written to preferences and sent as event 309, the same pair that
                    // FriendRequestFragment.updateEmptyState writes.
                    UserPrefs.putUserBoolean("has_new_friend", newFriends.size() > 0);
                    NavigationHelper.openPlayer(new EventMessage(309, newFriends.size() > 0));
                }
                // This also runs for error codes, in which case the count is left unchanged.
                newFriendNum.invalidate();
            }
        });
    }

    /**
     * Rows use item_contact_info_with_sidebar. Binding calls the outer fragment's section lookups,
     * which scan this adapter's own items.
     */
    class ContactAdapter extends InflatingListAdapter {

        public ContactAdapter(Context context, List data) {
            super(context, data, R.layout.item_contact_info_with_sidebar);
        }

        public void bindContactItem(ViewFinder finder, final ContactInfo item, final ContactInfo last) {

            finder.setTextAt(R.id.tv_friend_name, item.showName());
            finder.setTextAt(R.id.tv_friend_whatsup,item.about);
            SimpleDraweeView imageView = (SimpleDraweeView) finder.findView(R.id.iv_user_photo);

            // The default photo is set only when the item is not the same object passed as last,
            // and any remote image loaded below replaces it.
            if (item != last) {
                imageView.setActualImageResource(R.drawable.default_user_photo);
            }

            // Accounts of type SocialPlatform.MESAHRE always request a photo URL. Other accounts
            // request one only when photoid is non-empty; otherwise they keep the current image.
            if (item.getAccountType() == SocialPlatform.MESAHRE) {
                ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.photoid), imageView);
            } else {
                if (!TextUtils.isEmpty(item.photoid)) {
                    ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.photoid), imageView);
                }
            }
            // Each bind costs one indexOf and up to two linear scans. With sorted items [Amy, Ann,
            // Bob], Amy is first in 'A' and shows the letter, Ann is last in 'A' and hides its
            // bottom line, and Bob is both first and last in 'B'.
            int position = indexOf(item);
            int section = getSectionForPosition(position);
            if (position == getPositionForSection(section)) {
                finder.findView(R.id.item_alphabet).setVisibility(View.VISIBLE);
                finder.setTextAt(R.id.item_alphabet, item.getSortLetters());
            } else {
                finder.findView(R.id.item_alphabet).setVisibility(View.GONE);
            }
            if (position == getLastPositionForSection(section)) {
                finder.findView(R.id.bottom_line).setVisibility(View.GONE);
            } else {
                finder.findView(R.id.bottom_line).setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void bindView(ViewFinder finder, Object current, Object last) {
            bindContactItem(finder, (ContactInfo) current, (ContactInfo) last);
        }
    }

    /**
     * The section is a character code such as 'B' (66). Returns the index of the first item whose
     * uppercased sort letter starts with it, or -1 when nothing matches or the list is empty.
     */
    @Override
    public int getPositionForSection(int section) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            for (int i = 0; i < adapter.getItems().size(); i++) {
                String sortStr = ((ContactInfo) adapter.getItems().get(i)).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        List items = adapter.getItems();
        if (items == null || items.size() == 0) {
            return 0;
        }
        ContactInfo obj = (ContactInfo) items.get(position);
        return obj.getSortLetters().charAt(0);
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    /**
     * Each contact gets a sort letter from the first character of
     * characterParser.getSelling(showName()), uppercased, or '#' when that character is not A–Z.
     * For example, 'zhang' gives 'Z' and '8ball' gives '#'. The list is then sorted in place with
     * pinyinComparator, and the same list is returned.
     */
    private List sortContacts(List contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            String pinyin = characterParser.getSelling(((ContactInfo) contacts
                    .get(i)).showName());

            String sortString = pinyin.substring(0, 1).toUpperCase();
            if (sortString.matches("[A-Z]")) {
                ((ContactInfo) contacts.get(i)).setSortLetters(sortString.toUpperCase());
            } else {
                ((ContactInfo) contacts.get(i)).setSortLetters("#");
            }
        }
        Collections.sort(contacts, pinyinComparator);
        return contacts;
    }

    /**
     * Mirrors getPositionForSection but scans from the end, so it returns the index of the last
     * item in the section, or -1.
     */
    public int getLastPositionForSection(int section) {
        if (adapter.getItems() != null && adapter.getItems().size() > 0) {
            for (int i = adapter.getItems().size() - 1; i >= 0; i--) {
                String sortStr = ((ContactInfo) adapter.getItems().get(i)).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes the first contact whose id equals the stored support_list_id. Nothing happens when
     * no id is stored.
     */
    public void removeSupportContact(List list) {
        String supportId = UserPrefs.getUserString("support_list_id", null);
        if (supportId != null) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                ContactInfo info = (ContactInfo) it.next();
                if (info.id.equals(supportId)) {
                    // The loop breaks right after list.remove, because advancing the iterator
                    // after a direct removal from a standard list throws
                    // ConcurrentModificationException.
                    list.remove(info);
                    break;
                }
            }
        }
    }

    private void openNewFriendsPage() {
        Intent intent = new Intent(context, StandardActivity2.class);
        // StandardActivity2 receives the FriendRequestFragment class in extra_fragment, and
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when context is not an Activity.
        intent.putExtra("extra_fragment", FriendRequestFragment.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openHelperChat() {
        WebLauncher.openLiveChatDirect(context);
    }

    /**
     * The badge is hidden first and shown only when the has_unread_message preference is true. The
     * adapter refresh happens only in that case.
     */
    private void updateUnreadBadge() {
        unreadBadge.setVisibility(View.GONE);
        boolean hasUnread = UserPrefs.getUserBoolean("has_unread_message", false);
        if (hasUnread) {
            unreadBadge.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }
}
