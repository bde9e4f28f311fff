/*
 * Shows the friend requests handed in by the launching intent and lets the user open a requester's
 * profile, accept a request with the row's add button, or reject one after a long-press
 * confirmation. Accept and reject both go through friendRequest. On server success it removes the
 * entry from mRequestFriends, refreshes the empty view and the adapter, and broadcasts that the
 * friends list changed. The adapter wraps the same list object the activity edits, so removals
 * show up once notifyDataSetChanged runs. initViewsAndEvents must settle mRequestFriends before
 * initView builds the adapter around it.
 */
package com.cydedex.ui.friends;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.ContactInfo;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.manager.PictureMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.request.FriendRequest;
import com.cydedex.support.util.DlgHelper;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.widget.CircleImgView;

import java.util.ArrayList;
import java.util.List;

/**
 * @file FriendRequestActivity.java
 * @brief 列表显示好友请求
 */

public class FriendRequestActivity extends BaseSwipeBackActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Placeholder view whose visibility is set only by updateEmptyView: shown for an empty list,
     * hidden otherwise.
     */
    private View mEmptyContent;
    private ListView mListView;
    private FriendRequestAdapter mListAdapter;
    
    /**
     * Backing list shared by reference with the adapter. It is non-null once initViewsAndEvents
     * has run, so later code indexes and sizes it without a null test.
     */
    private List<ContactInfo> mRequestFriends;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friendrequest_layout);
        setTitle(R.string.title_people_friend_requests);
        Intent intent = getIntent();
        // The list arrives only through this serializable extra. Without it mRequestFriends starts
        // empty and the empty view is shown.
        if (intent != null && intent.hasExtra("friend_request_list")) {
            mRequestFriends = (List<ContactInfo>) intent.getSerializableExtra("friend_request_list");
        }
        // getSerializableExtra can return null, so an empty list is used instead; size checks and
        // removals elsewhere then need no null test.
        if (mRequestFriends == null) {
            mRequestFriends = new ArrayList<ContactInfo>();
        }
        
        // Runs only after the list is settled, because the adapter is built around this exact list
        // object.
        initView();
	}

    private void initView() {
        mEmptyContent = findViewById(R.id.empty_content);
        
        mListView = findViewById(R.id.friend_request_list);
        // The adapter gets the list by reference, so removing from mRequestFriends and then
        // calling notifyDataSetChanged updates the visible rows.
        mListAdapter = new FriendRequestAdapter(this, mRequestFriends);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        mListView.setFooterDividersEnabled(false);
        
        // Sets the placeholder once for the initial list; after that only a successful accept or
        // reject changes it.
        updateEmptyView();
    }
    
    /**
     * Row adapter: each row shows the requester's name and avatar, both of which open the profile,
     * plus an add button that accepts the request.
     */
    public class FriendRequestAdapter extends ArrayAdapter<ContactInfo> {
        
        private LayoutInflater mInflater;
        
        public FriendRequestAdapter(Context context, List<ContactInfo> list) {
            super(context, R.layout.item_new_people, list);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is never reused, so bindView
            // always fills an unbound layout with no leftover listeners or images.
            View viewRet = mInflater.inflate(R.layout.item_new_people, parent, false);
            bindView(viewRet, position);
            return viewRet;
        }

        public void bindView(View view, int position) {
            
            // A null entry returns early, leaving the freshly inflated row with no name, image or
            // listeners.
            final ContactInfo item = getItem(position);
            if (item == null)
                return;
            
            TextView textName = view.findViewById(R.id.tv_friend_name);
            textName.setText(item.showName());
            final CircleImgView headPhoto = view.findViewById(R.id.civ_friend_screen);
            
            textName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoUserProfile(item);
                }
            });
            
            headPhoto.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    gotoUserProfile(item);
                }
            });
            
            // The avatar loads asynchronously. The image is set only when the error code counts as
            // success and a bitmap came back; otherwise the view keeps its layout default.
            PictureMgr.getPicture(item.photoid, 0, new PictureMgr.OnGetImageListener() {
                @Override
                public void onResult(int error, String picid, Bitmap bm) {
                    if (NetUtil.IsSuccess(error) && bm != null) {
                        headPhoto.setImageBitmap(bm);
                    }
                }
            });
            
            // The add button is the accept path: it calls friendRequest with isAccept true for
            // this row's contact.
            view.findViewById(R.id.add_friend).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    friendRequest(item, true);
                }
            });
        }
    }

    /**
     * Long-press asks for confirmation, and only the positive (delete) button rejects the request,
     * passing isAccept false. It returns true to consume the press while the list has entries, and
     * false on an empty list so the press goes unhandled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        if (mRequestFriends.size() > 0) {
            DlgHelper.show(this, R.string.confirm_delee, R.string.cancel, R.string.delete, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        friendRequest(mRequestFriends.get(position), false);
                    }
                }
            });
            
            return true;
        }
        
        return false;
    }

    /**
     * Tap opens the tapped requester's profile. No header views are added to the ListView, so
     * position indexes mRequestFriends directly.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        gotoUserProfile(mRequestFriends.get(position));
    }

    /**
     * Sends accept or reject for mInfo.id while a loading dialog is shown, and dismisses that
     * dialog in the callback on both outcomes. Success removes the entry with List.remove(Object),
     * updates the UI and toasts. Failure toasts NetUtil.errorDetail for the code and leaves the
     * list unchanged.
     */
    private void friendRequest(final ContactInfo mInfo, boolean isAccept) {
        final Dialog loadingDialog = DlgHelper.showLoadingDlg(this);
        FriendRequest.friendAccept(mInfo.id, isAccept, new FriendRequest.OnFriendCommonListener() {
            @Override
            public void OnResult(int nErrcode) {
                if (NetUtil.IsSuccess(nErrcode)) {
                    mRequestFriends.remove(mInfo);
                    // The empty check runs after the removal, so removing the last request reveals
                    // the placeholder.
                    updateEmptyView();
                    mListAdapter.notifyDataSetChanged();
                    
                    // refresh friend list
                    Intent intent = new Intent("com.evdavel.receiver.FRIENDS_LIST_CHANGED.ACTION");
                    sendBroadcast(intent);
                    
                    UIHelper.showToast(FriendRequestActivity.this, R.string.tip_operation_success);
                    
                } else {
                    UIHelper.showToast(FriendRequestActivity.this, NetUtil.errorDetail(nErrcode));
                }
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * The null guard means a missing contact launches nothing. The profile screen receives the
     * contact under the "friend_request_profiles" key.
     */
    private void gotoUserProfile(ContactInfo info) {
        if (info != null) {
            Intent intent = new Intent(this, FriendProfileActivity.class);
            intent.putExtra("friend_request_profiles", info);
            startActivity(intent);
        }
    }

    /**
     * A null or empty list shows the placeholder; one or more entries hide it.
     */
    private void updateEmptyView() {
        if (mRequestFriends != null && mRequestFriends.size() > 0) {
            mEmptyContent.setVisibility(View.GONE);
        } else {
            mEmptyContent.setVisibility(View.VISIBLE);
        }
    }
}
