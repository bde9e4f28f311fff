/*
 * Shows the week's existing notification slices in edit form, where the user can only remove them,
 * either one day at a time or all at once. Each removal sets that day's entry in the inherited
 * notificationSlices list to null, clears and redraws the day's view, and sets the modified flag.
 * The controls for adding and switching are disabled or hidden. getModifiedSlices returns the
 * edited list only once something has been removed, and null otherwise.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.util.List;

import app.util2.CommonUtils;

@SuppressLint("ValidFragment")
public class ScheduleEditFragment extends ScheduleSetFragment
{
    /**
     * Becomes true only when at least one non-empty day has actually been cleared.
     */
    private boolean modified = false;

    public static ScheduleEditFragment newInstance(int type, DeviceItem deviceItem)
    {
        ScheduleEditFragment fragment = new ScheduleEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Each row gets its own instance, and position holds the segment position that instance
     * clears.
     */
    class DeleteClickListener implements View.OnClickListener
    {
        public int position;

        public DeleteClickListener(int pos)
        {
            position = pos;
        }

        @Override
        public void onClick(View v)
        {
            TimeSliceView weekView = findSegmentView(position);
            // The list slot is set to null rather than removed, so the other days keep their
            // indices.
            notificationSlices.set(toWeekIndex(position), null);
            weekView.setNotificationSlices(null);
            weekView.invalidate();
            // INVISIBLE keeps the button's space in the row, so the layout does not shift after a
            // delete.
            v.setVisibility(View.INVISIBLE);
            modified = true;
        }
    }

    @Override
    protected void updateSwitchVisibility()
    {
        // Everything is disabled and the switch is forced to state 1, so this screen can only show
        // and delete existing slices.
        notificationItem.setEnabled(false);
        notificationSwitch.setEnabled(false);
        addButton.setEnabled(false);
        tipInvalid.setEnabled(false);
        notificationSwitch.setSwitchState(1);
        scheduleContainer.setVisibility(View.VISIBLE);
        tipInvalid.setVisibility(View.VISIBLE);
        switchContainer.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Runs after super has prepared the menu, so this item stays hidden whatever the base
        // class did with it.
        menu.findItem(Menu.FIRST + 1).setVisible(false);
    }

    @Override
    protected void loadSchedule()
    {
        for (int i = 0; i < segmentViews.length; i++)
        {
            View deleteView = getDeleteButton(i);
            TimeSliceView weekView = findSegmentView(i);
            // Camera slices are always cleared; only notification slices are shown here.
            weekView.setCameraSlices(null);
            if (null != notificationSlices)
            {
                List list = (List) notificationSlices.get(toWeekIndex(i));
                weekView.setNotificationSlices(list);
                // A delete button is shown and wired only for days that have slices; an empty or
                // null day has nothing to delete.
                if (CommonUtils.isListEmpty(list))
                {
                    deleteView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    deleteView.setVisibility(View.VISIBLE);
                    deleteView.setOnClickListener(new DeleteClickListener(i));
                }
            }
            else
            {
                weekView.setNotificationSlices(null);
                deleteView.setVisibility(View.INVISIBLE);
            }
        }
        clearAllButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View clicked)
            {
                for (int i = 0; i < segmentViews.length; i++)
                {
                    View deleteView = getDeleteButton(i);
                    TimeSliceView weekView = findSegmentView(i);
                    if (null != notificationSlices)
                    {
                        List list = (List) notificationSlices.get(toWeekIndex(i));
                        // Days that are already empty are skipped, so clearing an empty week
                        // leaves modified false.
                        if (!CommonUtils.isListEmpty(list))
                        {
                            deleteView.setVisibility(View.INVISIBLE);
                            notificationSlices.set(toWeekIndex(i), null);
                            weekView.setNotificationSlices(null);
                            weekView.invalidate();
                            modified = true;
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void bindViews()
    {
        super.bindViews();
        clearAllButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViewState(Bundle savedInstanceState)
    {
        super.initViewState(savedInstanceState);
        // Runs after the base setup, so the rows are filled and the buttons wired once the views
        // exist.
        loadSchedule();
    }

    protected View getDeleteButton(int pos)
    {
        return segmentViews[pos].findViewById(R.id.delete_day);
    }

    public List getModifiedSlices()
    {
        if (modified)
        {
            // Returns the notificationSlices field itself, with cleared days as null entries.
            return notificationSlices;
        }
        return null;
    }
}
