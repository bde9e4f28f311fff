/*
 * A room alert list that never loads alerts. It reuses its parent's view setup, then hides the
 * progress bar and shows the list with pull-to-refresh turned off. Every load request is answered
 * by showing the no-content state.
 */
package com.cydedex.ui.event.mode.room;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;

@SuppressLint("ValidFragment")
public class RoomEmptyAlertFragment extends RoomDevAlertFragment
{
    /**
     * The room id goes in through putSerializable as a boxed Integer, while type and the
     * no-content description resource go in as ints.
     */
    public static RoomEmptyAlertFragment getInstance(int roomId, int type, int noContentDesc)
    {
        RoomEmptyAlertFragment fragment = new RoomEmptyAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_room_id", roomId);
        bundle.putInt("type", type);
        bundle.putInt("no_content_desc", noContentDesc);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews(View rootView)
    {
        super.initViews(rootView);

        // The list is adjusted only when the parent's setup produced a progress bar, and mListView
        // is used without its own check in that case.
        if(mProgressBar != null)
        {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    protected void startLoadAlarms(boolean isRefresh)
    {
        // No request is made and isRefresh is ignored, so a refresh also ends in the empty state.
        showNoContent(true);
    }
}
