/*
 * Lets the user search for people by a typed query, page through the matches in a pull-to-refresh
 * list, and open a chosen contact in AddFriendSendActivity. Submitting a query from the action-bar
 * SearchView clears the list, stores the query in mTextSearch and calls onSubmit(0). Each pull
 * from the list end calls onSubmit again, using the current item count as the offset. onSubmit's
 * callback appends the returned page, turns paging off once the loaded count reaches the server's
 * total, and ends the refresh animation. The SearchView exists only after onCreateOptionsMenu
 * runs, so setSearchView is called from there and not from initViewsAndEvents.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.ContactInfoEx;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.adapter.CommonAdapter;
import com.cydedex.ui.adapter.ViewHolder;

import java.util.List;

/**
 * 搜索添加好友
 */
public class AddFriendActivity extends BaseSwipeBackActivity implements AdapterView.OnItemClickListener {

    private PullToRefreshListView mPullToRefreshListView;
    private ContactAdapter mListAdapter;
    private SearchView mSearchView;
    private SearchView.SearchAutoComplete mEdit;
    /**
     * Last submitted query. While it is null or empty, a pull-up ends at once without fetching, so
     * nothing loads before the first search.
     */
    private String mTextSearch;
    private Dialog dlg;
    private boolean mIsLoading = false; //是否正在加载
    private ImageLoader mImageLoader = null;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_addfriend_layout);

        mImageLoader = new ImageLoader(-1, -1);
        // Starts with no list; rows arrive only through onSubmit's callback.
        mListAdapter = new ContactAdapter(this, null);

        mPullToRefreshListView = findViewById(R.id.addfriend_contact_list);
        mPullToRefreshListView.setAdapter(mListAdapter);
        mPullToRefreshListView.setDividerDrawable(null);
        // Only pulling from the end is enabled, because that gesture loads the next page of the
        // current search.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int location, long ll) {
                int position = location;
                // Position 0 is not an adapter row, so list position n maps to adapter item n-1;
                // tapping position 3 opens item 2.
                if (position >= 1) {
                    ContactInfoEx contactEx = mListAdapter.getItem(position - 1);
                    if (contactEx != null) {
                        Intent intent = new Intent(AddFriendActivity.this, AddFriendSendActivity.class);
                        Bundle bundle = new Bundle();
                        // Only the ContactInfo is passed on, serialized under the key that
                        // AddFriendSendActivity reads back.
                        bundle.putSerializable("mcontact", contactEx.contact);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }

            }
        });

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down has nothing to reload, so it ends the refresh state at once and the
                // list is not left stuck refreshing.
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (TextUtils.isEmpty(mTextSearch)) {
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                // The offset is the number of rows already shown: with 20 rows loaded, the next
                // request starts at 20.
                onSubmit(mListAdapter.getCount());
            }
        });

        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int location, long ll) {
        int position = location;
        if (position >= 1) {
            ContactInfoEx contactEx = mListAdapter.getItem(position - 1);
            if (contactEx != null) {
                Intent intent = new Intent(AddFriendActivity.this, AddFriendSendActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("mcontact", contactEx.contact);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    // 搜索
    protected void onSubmit(final int start) {
        // Requests one page of matches for mTextSearch starting at offset start; the callback
        // below handles the rest of the flow.
        mIsLoading = true;

        FriendRequest.friendSearch(mTextSearch, start, new FriendRequest.OnFriendSearchListener() {
            @Override
            public void OnResult(int ret, List<ContactInfoEx> list, int count) {
                mIsLoading = false;
                dlg.dismiss();
                if (NetUtil.IsSuccess(ret)) {
                    // Appends rather than replaces, so each page extends the list; a new search
                    // clears it beforehand in onQueryTextSubmit.
                    mListAdapter.addAll(list);
                    mListAdapter.notifyDataSetChanged();

                    // count is the total number of matches, so once the loaded rows reach it
                    // pull-up is disabled; with 45 of 45 rows loaded, no further paging happens.
                    if (mListAdapter.getCount() >= count) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }

                    // The not-found toast appears only when the first page is empty, not when a
                    // later page comes back empty.
                    if (start == 0 && Utils.isEmpty(list)) {
                        UIHelper.showToast(AddFriendActivity.this, R.string.tip_people_friend_not_exist);
                    }

                } else {
                    UIHelper.showToast(AddFriendActivity.this, NetUtil.errorDetail(ret));
                }
                // Runs on success and failure alike, so the pull-up indicator stops either way.
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_friend, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_item_add_friend);
        // The action view must be an androidx SearchView to match the declared field type, or this
        // cast throws.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        setSearchView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    private void setSearchView() {

        float density = getResources().getDisplayMetrics().density;

        // Expands the search field right away instead of showing only the icon.
        mSearchView.setIconified(false);
        mSearchView.setIconifiedByDefault(false);

        // Looks up the text field's id by name at runtime; if the lookup finds no view, mEdit
        // stays null and the hint and text styling are skipped.
        int id = getResources().getIdentifier("search_src_text", "id", getPackageName());
        mEdit = mSearchView.findViewById(id);
        if (mEdit != null) {
            mEdit.setHintTextColor(getResources().getColor(R.color.material_grey_300));
            mEdit.setTextColor(getResources().getColor(R.color.text_color_white));
            mEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
            mEdit.setHint(getResources().getString(R.string.txt_people_addfriend_hint_emailname));
        }

        LinearLayout linear = mSearchView.findViewById(R.id.search_bar);

        linear.setBackgroundResource(R.drawable.edit_normal);

        linear.setClickable(true);

        LinearLayout linear1 = mSearchView.findViewById(R.id.search_plate);
        android.widget.LinearLayout.LayoutParams param = (android.widget.LinearLayout.LayoutParams) linear1.getLayoutParams();

        LinearLayout linear2 = mSearchView.findViewById(R.id.search_edit_frame);
        android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) linear2.getLayoutParams();
        params.leftMargin = 0;
        params.rightMargin = 0;
        linear2.setLayoutParams(params);
        linear2.setVisibility(View.GONE);
        linear1.setLayoutParams(param);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // An empty query shows a toast and returns false, leaving the current results
                // untouched.
                if (TextUtils.isEmpty(s)) {
                    UIHelper.showToast(AddFriendActivity.this, R.string.tip_not_null);
                    return false;
                }

                mListAdapter.setList(null);
                mListAdapter.notifyDataSetChanged();
                // Turns paging back on, since a previous search may have disabled it after
                // reaching its total.
                mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

                // The query is stored before onSubmit runs because onSubmit reads mTextSearch.
                mTextSearch = s;
                onSubmit(0);
                dlg = DlgHelper.showLoadingDlg(AddFriendActivity.this);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {

                return false;
            }
        });
        View view = mSearchView.findViewById(R.id.search_badge);
        view.setVisibility(View.GONE);

        View singleChat = mSearchView.findViewById(R.id.search_button);
        singleChat.setVisibility(View.GONE);
    }

    /**
     * Binds ContactInfoEx search results to item_contact_info rows, using mImageLoader from the
     * enclosing activity for network photos.
     */
    class ContactAdapter extends CommonAdapter<ContactInfoEx> {

        public ContactAdapter(Context context, List<ContactInfoEx> lst) {
            super(context, lst, R.layout.item_contact_info);
        }

        @Override
        public void bindView(ViewHolder h, ContactInfoEx d, ContactInfoEx old) {
            // friend name
            h.setText(R.id.tv_friend_name, d.contact.showName());
            // The default photo is reset only when the row now shows a different item than before,
            // so rebinding the same contact does not flicker its loaded image.
            if (d != old) {
                h.setViewImage(R.id.iv_user_photo, R.drawable.default_user_photo);
            }

            // A cydedex user's photo loads by photoid. Anyone else's loads from photo_url, and an
            // empty URL leaves the placeholder in place.
            if ((d.contact.getAccountType() == com.cydedex.social.SocialPlatform.MESAHRE)) {
                PictureMgr.setViewImage(d.contact.photoid, 0, (ImageView) h.getView(R.id.iv_user_photo));
            } else {
                if (!TextUtils.isEmpty(d.contact.photoid)) {
                    mImageLoader.setViewNetImage(d.contact.photoid, (ImageView) h.getView(R.id.iv_user_photo));
                }
            }
        }
    }


}
