/*
 * Shows the user's friends as a pull-to-refresh list sorted into letter groups, below two header
 * rows: a helper entry with an unread-message badge and an invitation entry with a pending-request
 * count. onCreateView builds the views, registers a broadcast receiver and loads friends and
 * requests with isLocal true. onStart, pull-to-refresh and the friends-changed broadcast load them
 * again with isLocal false. Friend results pass through delSupportIdFromContacts and sortDataList
 * before reaching ContactAdapter, whose rows call the section methods on that same sorted list.
 */
package com.cydedex.ui.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.BadgeViewEx;
import com.cydedex.support.widget.CircleNum;
import com.cydedex.support.widget.contactlist.CharacterParser;
import com.cydedex.support.widget.contactlist.PinyinComparator;
import com.cydedex.support.widget.contactlist.SideBar;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.livechat.LiveChatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the SectionIndexer for both the side bar and the adapter, and also as the click,
 * item-click and refresh listener for its own views.
 */
@SuppressLint("ValidFragment") public class ContactFragment extends BaseFragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener, SectionIndexer, View.OnClickListener
{

	/**
	 * Intent extra key under which gotoFriendRequestActivity passes the pending request list.
	 */
	public static final String FLAG_FRIEND_REQUEST_LIST = "friend_request_list";

	private Context mContext;

	private View mRootContainer;

	private ContactAdapter mListAdapter;
	private PullToRefreshListView mContactListView;

	/** UI controllers for top container **/
	private View mNewInvitationContainer;
	private View civIconCydedexHelper, lvCydeDexHelper;
	private BadgeViewEx mBadgeView;
	private CircleNum mNewFriendNum;
	private SideBar mSideBar;
	private TextView mTvAlphabetDialog;

	/**
	 * Pending requests from the last successful getNewFriend result; it is cleared and refilled in
	 * place, and its size drives the count on the invitation header.
	 */
	private List<ContactInfo> mRequestFriends = new ArrayList<ContactInfo>();

	private CharacterParser mCharacterParser;
	private PinyinComparator mPinyinComparator;

	private ImageLoader mImageLoader = null;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	protected void initViewsAndEvents() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showRedDot();
	}
	
	 @Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
    	// Null items, such as header rows added without data, are skipped; any other item opens
    	// FriendProfileActivity under the friend_request_profiles extra.
    	Object obj = parent.getAdapter().getItem(pos);
    	if ( obj != null )
    	{
    		ContactInfo friend = (ContactInfo)obj;
    		Intent intent = new Intent(getActivity(), FriendProfileActivity.class);
    		intent.putExtra("friend_request_profiles", friend);
    		getActivity().startActivity(intent);
    	}
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		mContext = getActivity();

		mCharacterParser = CharacterParser.getInstance();
		mPinyinComparator = new PinyinComparator();

		mRootContainer = inflater.inflate(R.layout.fragment_contact_list, container, false);

		// The receiver is registered only when an activity is attached; onDestroy unregisters it
		// through the same mContext.
		if (mContext!=null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION");
			filter.addAction("com.evdavel.receiver.CHAT_NEW_MSG.ACTION");
			mContext.registerReceiver(mBroadReceiver, filter);
		}

		mImageLoader = new ImageLoader(-1, -1);

		mContactListView = mRootContainer.findViewById(R.id.contact_listview);

		/** Initialize top container of Friend page **/
		mNewInvitationContainer = LayoutInflater.from(getActivity()).inflate(R.layout.layout_people_header, null);

		mSideBar = mRootContainer.findViewById(R.id.contact_list_sidebar);
		mTvAlphabetDialog = mRootContainer.findViewById(R.id.contact_list_dialog);
		mSideBar.setTextView(mTvAlphabetDialog);
		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// 该字母首次出现的位置
				int position = getPositionForSection(s.charAt(0));
				// A result of -1 means no friend has this letter, so the list stays where it is;
				// otherwise the index is shifted because ListView positions count header views
				// before adapter rows, e.g. adapter index 3 with two headers selects row 5.
				if (position != -1)
					mContactListView.getRefreshableView().setSelection(position + mContactListView.getRefreshableView().getHeaderViewsCount());
			}
		});

		lvCydeDexHelper = LayoutInflater.from(getActivity()).inflate(R.layout.lv_header_cydedex_helper,null);
		civIconCydedexHelper = lvCydeDexHelper.findViewById(R.id.civ_icon_cydedex_helper);
		mBadgeView = new BadgeViewEx(getActivity());
		// The badge sits on the helper icon and starts hidden; only showRedDot turns it on.
		mBadgeView.setTargetView(civIconCydedexHelper);
		mBadgeView.setBadgeMargin(20, 0, 0, 0);
		mBadgeView.setVisibility(View.GONE);

		/** Initailize Controllers of Contact Bar without Slide Bar **/
		mNewFriendNum = mNewInvitationContainer.findViewById(R.id.newfriend_num);

		ListView mListView = mContactListView.getRefreshableView();
		// The helper row is added first and the invitation row second, so both sit above every
		// contact row.
		mListView.addHeaderView(lvCydeDexHelper);
		mListView.addHeaderView(mNewInvitationContainer);

		// The adapter starts with no list; getContact supplies one through setList when results
		// arrive.
		mListAdapter = new ContactAdapter(mContext, null);
		mContactListView.setAdapter(mListAdapter);

		mContactListView.setOnRefreshListener(this);
		mContactListView.setOnItemClickListener(this);

		// These isLocal true loads run first, and onStart then requests both again with isLocal
		// false.
		getContact(true);
		getNewFriend(true);

		mNewInvitationContainer.setOnClickListener(this);
		lvCydeDexHelper.setOnClickListener(this);

		return mRootContainer;

	}

	private void gotoFriendRequestActivity() {
		Intent intent = new Intent(getActivity(), FriendRequestActivity.class);
		// mRequestFriends is an ArrayList, so the cast holds; the activity receives the requests
		// held at the moment of the click.
		intent.putExtra(FLAG_FRIEND_REQUEST_LIST, (Serializable)mRequestFriends);
		startActivity(intent);
	}

    private void gotoLiveChatActivity() {
        Intent intent = new Intent(getActivity(),LiveChatActivity.class);
        startActivity(intent);
    }


	private boolean getContact(final boolean isLocal)
	{
		// Returns what FriendMgr.getFriends returns, and onRefresh ends the refresh indicator
		// itself when that is false. The callback does nothing once isFragmentValid fails, always
		// ends the indicator, and on success removes the support contact and sorts the list before
		// the adapter gets it.
		return FriendMgr.getFriends(true, isLocal, new FriendMgr.OnGetFriendsListener()
		{

			@Override
			public void onResult(int aResult, List<ContactInfo> friends)
			{
				if ( isFragmentValid() )
				{
					mContactListView.onRefreshComplete();
					if (NetUtil.IsSuccess(aResult))
					{
						delSupportIdFromContacts(friends);

						sortDataList(friends);
						mListAdapter.setList(friends);
						mListAdapter.notifyDataSetChanged();
						// The badge is checked again only after an isLocal false fetch, and only
						// while livechat_support_id is stored.
						if (UserProfile.readString("livechat_support_id", null) != null && !isLocal)
							showRedDot();
					}
				}

			}
		});
	}

	private boolean getNewFriend(boolean isLocal)
	{
		return FriendMgr.getNewFriends(isLocal, new FriendMgr.OnGetNewFriendsListener()
		{

			@Override
			public void onResult(int aResult, List<ContactInfo> newfriends)
			{
				if ( isFragmentValid() )
				{
					if (NetUtil.IsSuccess(aResult))
					{
						if ( !mRequestFriends.isEmpty() )
							mRequestFriends.clear();

						if (!Utils.isEmpty(newfriends))
						{
							for (ContactInfo newfriend : newfriends) {
								mRequestFriends.add(newfriend);
							}
						}
						// Example: three requests show 3, while zero hides the count. On failure
						// the old count stays, but invalidate still runs.
						mNewFriendNum.setVisibility(mRequestFriends.size()>0? View.VISIBLE : View.GONE);
						mNewFriendNum.setText(String.valueOf(mRequestFriends.size()));
					}
					mNewFriendNum.invalidate();
				}
			}
		});
	}



	@Override
	public void onRefresh(PullToRefreshBase refreshView)
	{
		getNewFriend(false);
		if (!getContact(false))
			mContactListView.onRefreshComplete();
	}


	/**
	 * Enable sort through letter icon.
	 */
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	/**
	 * Scans from the front for the first contact whose uppercased sort letter equals sectionIndex
	 * as a char code; with sort letters A, A, B, # it returns 2 for 'B' and -1 for 'C'. Every
	 * contact needs a non-empty sort letter string.
	 */
	@Override
	public int getPositionForSection(int sectionIndex)
	{
		if ( mListAdapter.getList() != null && mListAdapter.getList().size() > 0)
		{
			for (int i = 0; i < mListAdapter.getList().size(); i++)
			{
				String sortStr = mListAdapter.getList().get(i).getSortLetters();
				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
		}

		return -1;
	}
	
	/**
	 * The same scan from the back, giving the last index for the letter; with A, A, B, # it
	 * returns 1 for 'A'.
	 */
	public int getLastPositionForSection(int sectionIndex)
	{
		if ( mListAdapter.getList() != null && mListAdapter.getList().size() > 0)
		{
			for (int i = mListAdapter.getList().size()-1; i >= 0; i--)
			{
				String sortStr = mListAdapter.getList().get(i).getSortLetters();

				char firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * The section is the char code of the first sort letter, not an index into getSections, so a B
	 * contact gives 66; an empty list gives 0.
	 */
	@Override
	public int getSectionForPosition(int position) {

		List<ContactInfo> contacts = mListAdapter.getList();
		if (contacts == null || contacts.size() == 0) return 0;

		return contacts.get(position).getSortLetters().charAt(0);
	}

	@Override
	public void onClick(View v)
	{
		// Compares identity with the two header views built in onCreateView; any other view does
		// nothing.
		if (v == lvCydeDexHelper)
		{
			gotoLiveChatActivity();
		}
		else if (v == mNewInvitationContainer)
		{
			gotoFriendRequestActivity();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs after onCreateView and on every later start, so returning to the page reloads both
		// lists with isLocal false.
		getContact(false);
		getNewFriend(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mBroadReceiver);
	}

	 BroadcastReceiver mBroadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A friends-changed action reloads friends and requests, while a new-message action
            // only checks the badge again.
            if(action.equals("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION")) {
                getContact(false);
                getNewFriend(false);
            }
            if(action.equals("com.evdavel.receiver.CHAT_NEW_MSG.ACTION")){
                showRedDot();
            }
        }
    };
    
	/**
	 * bindView reads its row position back through the fragment's section methods, so the
	 * adapter's list must already be sorted by sort letter.
	 */
	class ContactAdapter extends CommonAdapter<ContactInfo> {

		public ContactAdapter(Context context, List<ContactInfo> lst) {
			super(context, lst, R.layout.item_contact_info_with_sidebar);
		}

		@Override
		public void bindView(ViewHolder holder, ContactInfo item, ContactInfo prevItem) {
			
			holder.setText(R.id.tv_friend_name, item.showName());
			holder.setText(R.id.tv_friend_whatsup, item.about);

			// When prevItem is a different object, the default photo is set before any load, so a
			// previous contact's image is not left in place.
			if (item != prevItem)
				holder.setViewImage(R.id.iv_user_photo, R.drawable.default_user_photo);

			// MESAHRE accounts resolve photoid through PictureMgr; other accounts load it as a
			// network image only when it is non-empty, and otherwise keep the image already shown.
			if ((item.getAccountType() == com.cydedex.social.SocialPlatform.MESAHRE)) {
				PictureMgr.setViewImage(item.photoid, 0, (ImageView)holder.getView(R.id.iv_user_photo));
			} else if (!TextUtils.isEmpty(item.photoid)) {
				mImageLoader.setViewNetImage(item.photoid, (ImageView)holder.getView(R.id.iv_user_photo));
			}
			
			// Example with sort letters A, A, B: row 1 has section 65, first position 0 and last
			// position 1, so it hides its letter heading and its divider; row 2 shows B and hides
			// its divider.
			int pos = getPosition(item);
			// Get the sector for current position.
			int section = getSectionForPosition(pos);
			
			// If current position is the first position in the sector, show the alphabet container.
			if(pos == getPositionForSection(section)){
				holder.getView(R.id.item_alphabet).setVisibility(View.VISIBLE);
				holder.setText(R.id.item_alphabet, item.getSortLetters());
			}else{
				holder.getView(R.id.item_alphabet).setVisibility(View.GONE);
			}
			
			if(pos == getLastPositionForSection(section)){
				holder.getView(R.id.bottom_line).setVisibility(View.GONE);
			}else{
				holder.getView(R.id.bottom_line).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		if ( item.getItemId() == R.id.menu_item_add_friend )
		{
			Intent intent = new Intent(getActivity(), AddFriendActivity.class);
			startActivity(intent);
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * To show or hide red dot on mListView head.
	 */
	private void showRedDot() {
		// Hiding first means a cleared has_unread_message flag removes the badge on the next call,
		// whether from onResume, a broadcast or getContact.
		mBadgeView.setVisibility(View.GONE);
		if (UserProfile.readBool("has_unread_message", false)) {
			mBadgeView.setVisibility(View.VISIBLE);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * To delete Cydedex support id from contact list.
	 */
	public void delSupportIdFromContacts(List<ContactInfo> list) {
		// Changes the list in place and removes only the first contact whose id equals
		// support_list_id. The loop stops at once after the removal, and nothing is removed when
		// no id is stored.
		String supportId = UserProfile.readString("support_list_id", null);

		if (supportId != null) {
			for (ContactInfo info : list) {
				if (info.id.equals(supportId)) {
					list.remove(info);
					break;
				}
			}
		}
	}

	/**
	 * To build letter list by using data.
	 */
	private List<ContactInfo> sortDataList(List<ContactInfo> data) {
		// Gives each contact one uppercase letter taken from the first character of getSelling for
		// showName, or # for anything outside A to Z; a result starting with 7 gives #. getSelling
		// must return at least one character for substring(0, 1).
		for(int i=0; i < data.size(); i++) {

			String pinyin = mCharacterParser.getSelling(data.get(i).showName());
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if(sortString.matches("[A-Z]")) {
				data.get(i).setSortLetters(sortString.toUpperCase());
			} else {
				data.get(i).setSortLetters("#"); 
			}
		}
		// Sorts in place and returns the same list.
		Collections.sort(data, mPinyinComparator);
		return data;
	}

}
