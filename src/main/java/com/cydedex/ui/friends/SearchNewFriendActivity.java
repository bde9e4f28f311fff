/*
 * Searches for users by a query typed into an action-bar SearchView and lists them in a
 * pull-to-refresh list that loads more results as the user pulls up. Submitting a query clears the
 * list and fetches from index 0. Each pull-up fetches starting at the current item count, and
 * pull-up is switched off once the count reaches the server's total. searchView only exists after
 * onCreateOptionsMenu, so searchFriends depends on that having run. Tapping a result opens
 * StandardActivity hosting AddFriendFragment for that contact.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppResources;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.activity.StandardActivity;

import app.ui.preview.InflatingListAdapter;
import app.ui.preview.ViewFinder;
import app.api.FriendApi;
import app.http.ErrorCodes;
import com.cydedex.social.SocialPlatform;
import app.util2.AppUtils;
import app.util2.CommonUtils;
import app.util2.DialogUtils;
import app.util2.UrlUtils;

import contacts.AddFriendFragment;

import java.util.List;

public class SearchNewFriendActivity extends BaseActivity2 implements AdapterView.OnItemClickListener
{

	private SearchView searchView;
	private SearchView.SearchAutoComplete searchEdit;
	private PullToRefreshListView contactList;
	private ContactAdapter adapter;
	private Dialog loadingDialog;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState)
	{
		setContentView(AppResources.layout.activity_addfriend_layout);

		adapter = new ContactAdapter(this, null);
		contactList = findViewById(AppResources.id.addfriend_contact_list);
		contactList.setAdapter(adapter);
		contactList.setDividerDrawable(null);
		// Only pull-up is enabled, so the gesture means "load more"; a query submit restores this
		// mode after paging has been turned off.
		contactList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		contactList.setOnItemClickListener(this);
		contactList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView)
			{
				// Pull-down has no action of its own; completing at once only resets the refresh
				// indicator.
				contactList.onRefreshComplete();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView)
			{
				// The item count serves as the offset; with 20 items loaded, the next request
				// starts at 20.
				searchFriends(adapter.getCount());
			}
		});

		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	protected void searchFriends(final int index)
	{
		// Each call stores a new loading dialog, and the result callback dismisses it.
		loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
		FriendApi.searchUsers(searchView.getQuery().toString(), index, new FriendApi.SearchListener() {

			@Override
			public void onSearchResult(int errCode, List users, int total)
			{
				if (null != loadingDialog) {
					loadingDialog.dismiss();
				}
				// The refresh indicator is reset on success and on failure alike.
				contactList.onRefreshComplete();
				if (ErrorCodes.isSuccess(errCode)) {
					adapter.addAll(users);
					adapter.notifyDataSetChanged();

					// For example, 40 items loaded with a total of 40 turns off pull-up, so no
					// further page is requested.
					if (adapter.getCount() >= total) {
						contactList.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					// The not-found tip appears only for the first page; an empty later page shows
					// nothing.
					if (index == 0 && CommonUtils.isListEmpty(users)) {
						AppUtils.showShortToastRes(AppResources.string.tip_people_friend_not_exist);
					}
				} else {
					AppUtils.showShortToast(ErrorCodes.getErrorMessage(errCode));
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(AppResources.menu.menu_add_friend, menu);
		MenuItem item = menu.findItem(AppResources.id.menu_item_add_friend);
		searchView = (SearchView) MenuItemCompat.getActionView(item);

		setupSearchView();

		return true;
	}

	private void setupSearchView()
	{
		searchView.setIconified(false);
		searchView.setIconifiedByDefault(false);

		// The inner text field is looked up by name in the app's own package, so searchEdit can be
		// null and is styled only when it is found.
		int id = getResources().getIdentifier("search_src_text", "id", getPackageName());

		searchEdit = searchView.findViewById(id);
		if (null != searchEdit) {
			searchEdit.setHintTextColor(getResources().getColor(AppResources.color.text_color_gray));
			searchEdit.setTextColor(getResources().getColor(AppResources.color.text_color_black));
			searchEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			searchEdit.setHint(getResources().getString(AppResources.string.txt_people_addfriend_hint_emailname));
		}

		LinearLayout searchBar = searchView.findViewById(AppResources.id.search_bar);
		searchBar.setBackgroundResource(AppResources.drawable.edit_normal);
		searchBar.setClickable(true);

		LinearLayout searchPlate = searchView.findViewById(AppResources.id.search_plate);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchPlate.getLayoutParams();

		LinearLayout frame = searchView.findViewById(AppResources.id.search_edit_frame);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) frame.getLayoutParams();
		// The edit frame's side margins are set to zero before the frame is hidden.
		params1.leftMargin = 0;
		params1.rightMargin = 0;
		frame.setLayoutParams(params1);

		frame.setVisibility(View.GONE);

		searchPlate.setLayoutParams(params);

		searchView.setSubmitButtonEnabled(false);

		searchView.setOnQueryTextListener(queryListener);

		searchView.findViewById(AppResources.id.search_badge).setVisibility(View.GONE);
		searchView.findViewById(AppResources.id.search_button).setVisibility(View.GONE);
	}

	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query)
		{
			if (TextUtils.isEmpty(query)) {
				AppUtils.showShortToastRes(AppResources.string.tip_not_null);
				// Returning false tells SearchView this listener did not handle the empty submit.
				return false;
			}
			// Clearing the items and resetting the mode lets a new query start again at index 0
			// with paging enabled.
			adapter.setItems(null);
			adapter.notifyDataSetChanged();
			contactList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			searchFriends(0);

			hideKeyboard();
			searchView.setFocusable(false);
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			return false;
		}
	};

	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The decor view's window token covers whichever field in this window currently holds the
		// keyboard.
		inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
	}

	class ContactAdapter extends InflatingListAdapter
	{
		public ContactAdapter(Context context, List items)
		{
			super(context, items, AppResources.layout.item_contact_info);
		}

		@Override
		public void bindView(ViewFinder vf, Object item, Object prev)
		{
			bindContact(vf, (ContactInfoEx) item, (ContactInfoEx) prev);
		}

		public void bindContact(ViewFinder vf, ContactInfoEx item, ContactInfoEx prev)
		{
			vf.setTextAt(AppResources.id.tv_friend_name, item.contact.showName());

			SimpleDraweeView imageView = (SimpleDraweeView) vf.findView(AppResources.id.iv_user_photo);
			// When a row now shows a different contact than before, the default photo is set first
			// so the old contact's picture does not stay visible while the new one loads.
			if (item != prev) {
				imageView.setActualImageResource(AppResources.drawable.default_user_photo);
			}
			// Contacts of the MESAHRE account type always get a load call; for others it happens
			// only when photoid is non-empty, and otherwise the default image stays.
			if (item.contact.getAccountType() == SocialPlatform.MESAHRE) {
				ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.contact.photoid), imageView);
			} else {
				if (!TextUtils.isEmpty(item.contact.photoid)) {
					ImageLoader.setViewImage(UrlUtils.buildUrlWithToken(item.contact.photoid), imageView);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long rowId)
	{
		// List positions are one ahead of adapter items, so position 0 is ignored and position n
		// maps to item n - 1.
		if (position < 1) {
			return;
		}
		ContactInfoEx info = (ContactInfoEx) adapter.getItem(position - 1);
		if (null != info) {
			Intent intent = new Intent(SearchNewFriendActivity.this, StandardActivity.class);
			// The fragment class and the contact are passed as extras for StandardActivity to
			// show.
			intent.putExtra("extra_fragment", AddFriendFragment.class);
			intent.putExtra("extra_contact_info", info.contact);
			startActivity(intent);
		}
	}

}
