/*
 * Deletion screen over the weekly schedule, built on ScheduleFragment's week rows. Each day that
 * has slices gets a visible delete button that clears that day, and the clear-all button empties
 * every non-empty day. Both actions null out entries of mSchedules in place and set mIsChanged.
 * getSchesResult returns the changed list only after something was removed, so the host can skip
 * saving otherwise. The schedule switch, the add button and the toolbar are disabled or hidden, so
 * the screen only deletes.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.DeviceItem;
import com.cydedex.support.util.Utils;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.util.List;

@SuppressLint("ValidFragment")
public class ScheDelFragment extends ScheduleFragment {

    /**
     * Set by the first deletion and never reset.
     */
    private boolean mIsChanged = false;

    public static ScheDelFragment getInstance(int type, DeviceItem tItem) {
        ScheDelFragment fragment = new ScheDelFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", tItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        // The clear-all button is made visible for this screen.
        mBtnClearAll.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        disableFragmentToolbar();
    }

    @Override
    protected void initSchedules() {
        for (int i = 0; i < mItemWeeks.length; ++i) {
            View delView = getDeleteView(i);
            TimeSliceView tsView = getTimeSlice(i);
            // Camera slices are cleared; only notification slices are shown here.
            tsView.setCameraSlices(null);

            if (mSchedules != null) {
                // Row i reads day scheIndex(i); for example, row 6 (Sunday) reads list entry 0.
                List<TimeSliceItem> list = mSchedules.get(scheIndex(i));
                tsView.setNotificationSlices(list);
                // A day with no slices hides its delete button but keeps its space (INVISIBLE), so
                // the rows stay aligned.
                if (Utils.isEmpty(list)) {
                    delView.setVisibility(View.INVISIBLE);
                } else {
                    delView.setVisibility(View.VISIBLE);
                    // Each listener keeps its own row index.
                    delView.setOnClickListener(new OnDelClickListener(i));
                }
            } else {
                tsView.setNotificationSlices(null);
                delView.setVisibility(View.INVISIBLE);
            }
        }

        mBtnClearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                for (int i = 0; i < mItemWeeks.length; ++i) {
                    View delView = getDeleteView(i);
                    TimeSliceView tsView = getTimeSlice(i);
                    if (mSchedules != null) {
                        List<TimeSliceItem> list = mSchedules.get(scheIndex(i));
                        // Empty days are skipped, so mIsChanged turns true only when something was
                        // actually removed.
                        if (Utils.isEmpty(list)) continue;
                        delView.setVisibility(View.INVISIBLE);
                        // A day is cleared by setting its entry to null; the outer list keeps its
                        // size.
                        mSchedules.set(scheIndex(i), null);
                        tsView.setNotificationSlices(null);
                        tsView.invalidate();

                        mIsChanged = true;
                    }
                }
            }
        });
    }

    @Override
    protected void updateSwitchVisibility() {
        // The controls are disabled, then forced into a fixed state: the switch shows state 1 and
        // the schedule grid stays visible whatever the device's setting.
        mItemSchedule.setEnabled(false);
        mItemScheduleSwitch.setEnabled(false);
        mBtnScheAdd.setEnabled(false);
        mColorTipsContainer.setEnabled(false);

        mItemScheduleSwitch.setState(1);
        mScheContainer.setVisibility(View.VISIBLE);
        mColorTipsContainer.setVisibility(View.VISIBLE);
        mItemContainer.setVisibility(View.GONE);
        mBtnScheAdd.setVisibility(View.GONE);
    }

    /*结果返回点*/
    public List<List<TimeSliceItem>> getSchesResult() {
        // Null means nothing was deleted, and ScheduleEditActivity then closes without saving;
        // otherwise it returns the same list, with cleared days as null entries.
        return mIsChanged ? mSchedules : null;
    }

    protected View getDeleteView(int index) {
        return mItemWeeks[index].findViewById(R.id.delete_day);
    }

    class OnDelClickListener implements View.OnClickListener {
        public int index;

        public OnDelClickListener(int index) {
            this.index = index;
        }


        @Override
        public void onClick(View view) {
            TimeSliceView timeSlice = getTimeSlice(index);
            // mSchedules is non-null here, because initSchedules attaches these listeners only in
            // that case.
            mSchedules.set(scheIndex(index), null);
            timeSlice.setNotificationSlices(null);
            timeSlice.invalidate();
            view.setVisibility(View.INVISIBLE);

            mIsChanged = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the menu item with id 1 on this screen.
        MenuItem menuItem = menu.findItem(1);
        menuItem.setVisible(false);
    }
}
