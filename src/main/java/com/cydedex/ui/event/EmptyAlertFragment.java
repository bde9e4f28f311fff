/*
 * An alert list variant that never loads anything. It reuses the parent alert fragment's views,
 * hides the progress indicator, and shows the list with pull-to-refresh turned off. Every load
 * request is answered by showing the no-content state.
 */
package com.cydedex.ui.event;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.cydedex.data.DeviceItem;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshBase;

@SuppressLint("ValidFragment")
public class EmptyAlertFragment extends DevAlertFragment
{
    /**
     * Arguments are stored in a Bundle under "device_item", "type" and "no_content_desc", so the
     * framework can restore them when it recreates the fragment.
     */
    public static EmptyAlertFragment getInstance(DeviceItem dev, int type, int noContentDesc)
    {
        EmptyAlertFragment frg = new EmptyAlertFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", dev);
        bundle.putInt("type", type);
        bundle.putInt("no_content_desc", noContentDesc);
        frg.setArguments(bundle);
        return frg;
    }

    @Override
    protected void initViews(View contentView)
    {
        super.initViews(contentView);
        // The list is shown and its refresh disabled only when the progress bar exists; otherwise
        // the parent's view state is left as it is.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    @Override
    protected void startLoadAlarms(boolean bMore)
    {
        // bMore is ignored, so first loads and paging loads alike end in the empty view without
        // any request.
        showNoContent(true);
    }
}
