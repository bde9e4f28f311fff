/*
 * Shows a pull-to-refresh list of moments, limited to those posted by the user's local friends.
 * MomentMgr supplies an initial set when the activity is created and then a refresh; a pull down
 * refreshes and a pull up asks for history, and mIsLoading allows one such request at a time. Each
 * successful batch is filtered against FriendMgr's local friend ids before the adapter replaces or
 * extends its list. A MomentMgr observer, added in onCreate and removed in onDestroy, applies
 * single moment and comment changes.
 */
package com.cydedex.ui.friends;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.cydedex.manager.FriendMgr;
import com.cydedex.manager.MomentMgr;
import com.cydedex.net.NetUtil;
import com.cydedex.support.util.UIHelper;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.friends.adapter.FriendGroupAdapter;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupFragment extends Fragment {
    private View mLayout;
    private View mEmptyContent;

    private PullToRefreshListView mListView;
    private FriendGroupAdapter mListAdapter;

	/** Moment list manager **/
    private MomentMgr mMomentMgr;
    /**
     * Set by getMoments and cleared only in OnGetMomentsObserver.onResult; while it is true,
     * getMoments returns false without making a request.
     */
    private boolean mIsLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Get instance of MomentMgr in onCreate of fragment **/
        mMomentMgr = MomentMgr.getCurrInstance();
        mMomentMgr.addObserver(mOnMomChangedObserver);
        
        /** Set has option menu for this fragment. **/
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mLayout = inflater.inflate(R.layout.fragment_moment_list, container, false);

        mEmptyContent = mLayout.findViewById(R.id.empty_content);
        mListView = mLayout.findViewById(R.id.moment_list);
        
        // BOTH enables pull down and pull up, which go to the two callbacks of mRefreshListener.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(mRefreshListener);
        mListAdapter = new FriendGroupAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        
        return mLayout;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        /** Initialize the data list at the first time when starting the FriendGroupFragment. **/
        mMomentMgr.getInitMoments(new MomentMgr.OnInitMomentsListener() {

			@Override
			public void onResult(List<MomentItem> momentItems) {
				getContact(false, momentItems);
			}
		});
        
        getMoments(true, false);
    }
    
    final MomentMgr.OnDataChangedObserver mOnMomChangedObserver = new MomentMgr.OnDataChangedObserver() {
        public void onChanged(int code, MomentItem info) {
            // Code 0 puts the moment at the top, and code 1 removes it by momentid; any other code
            // changes nothing, but the empty view is still updated.
            if (code == 0) {
                mListAdapter.insertHeader(info);
                mListAdapter.notifyDataSetChanged();
            }
            else if(code == 1 ) {
                mListAdapter.deleteMoment(info.momentid);
                mListAdapter.notifyDataSetChanged();
            }

            showNoContent(mListAdapter.isEmpty());
        }

        public void onChanged(int code, String momentId, CommentItem comment) {
            if( code == 0 ) {
                mListAdapter.addComment(momentId, comment);
            }
            else if( code == 1 ) {
                mListAdapter.delComment(momentId, comment);
            }
        }

    };

    private PullToRefreshBase.OnRefreshListener2 mRefreshListener = new PullToRefreshBase.OnRefreshListener2()
    {
        @Override
        public void onPullDownToRefresh(
                PullToRefreshBase refreshView) {
            // False means a load is already running and this pull gets no callback of its own, so
            // the indicator is ended here.
            if (!getMoments(true, true)) {
                mListView.onRefreshComplete();
            }
        }
        @Override
        public void onPullUpToRefresh(
                PullToRefreshBase refreshView) {
            if (!getMoments(false, true)) {
                mListView.onRefreshComplete();
            }
        }
    };
    
    private boolean getMoments(boolean isRefresh, boolean isUserQuery)
    {
        if (mIsLoading) {
            return false;
        }

        mIsLoading = true;

        if (isRefresh) {
            mMomentMgr.refreshMoments(new OnGetMomentsObserver(isRefresh,isUserQuery));
        }
        else {
            mMomentMgr.getHistoryMoments(new OnGetMomentsObserver(isRefresh,isUserQuery));
        }

        return true;
    }
    
    /**
     * Keep only the moments posted by local friends and show them.
     *
     * @param mIsRefresh replace the adapter's moments instead of appending
     * @param list moments to filter
     */
    private boolean getContact(final boolean mIsRefresh, final List<MomentItem> list)
    {
    	return FriendMgr.getLocalFriendIds(new FriendMgr.OnGetFriendsIdsListener()
		{

			@Override
			public void onResult(int result, List<String> friendIds)
			{
				// Example: friend ids u1 and u2 with moments by u1, u3 and u2 keep the u1 and u2
				// moments in order. A failed lookup or an empty id list leaves tempList empty, so
				// a refresh then empties the adapter, while an append is skipped.
				List<MomentItem> tempList = new ArrayList<MomentItem>();
				if (NetUtil.IsSuccess(result)) {
					if (friendIds != null && friendIds.size() != 0) {
						if (list != null && list.size() > 0)
						{
							for (int i = 0; i < list.size(); i++)
							{
								if (friendIds.contains(list.get(i).userid))
									tempList.add(list.get(i));
							}
						}
					} else {
						list.clear();
					}
		        }
				if (mIsRefresh) {
                    mListAdapter.setMoments(tempList);
                    mListAdapter.notifyDataSetChanged();
                }
                else if (!Utils.isEmpty(tempList)) {    // do not send empty list to adapter.
                    mListAdapter.addMoments(tempList);
                    mListAdapter.notifyDataSetChanged();
                }

                showNoContent(mListAdapter.isEmpty());
			}
		});
    }
    
    private void showNoContent(boolean isNoContent) {
    	mEmptyContent.setVisibility(isNoContent ? View.VISIBLE : View.GONE);
    }
    
    class OnGetMomentsObserver implements MomentMgr.OnGetMomentsListener
    {
        boolean mIsRefresh = true;
        boolean mIsUserQuery = true;

        public OnGetMomentsObserver(boolean isRefresh,boolean isUserQuery) {
            mIsRefresh = isRefresh;
            mIsUserQuery = isUserQuery;
        }

        @Override
        public void onResult(int result, List<MomentItem> moments) {
            // Cleared first, so a new load can start even when this result failed.
            mIsLoading = false;

            // Only the automatic first refresh, (true, false), skips onRefreshComplete, because no
            // pull started it.
            if (!mIsRefresh || mIsUserQuery)
                mListView.onRefreshComplete();

            if (NetUtil.IsSuccess(result)) {
            	getContact(mIsRefresh, moments);
            }
            else {
                // A failure shows NetUtil's error detail as a toast and leaves the adapter
                // unchanged.
                UIHelper.showToast(getActivity(), NetUtil.errorDetail(result));
            }
        }
    }
    
    @Override
    public void onDestroy() {
    	mMomentMgr.removeObserver(mOnMomChangedObserver);
        super.onDestroy();
    }

}
