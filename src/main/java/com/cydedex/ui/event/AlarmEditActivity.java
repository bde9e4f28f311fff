/*
 * Shows a selectable list of alarms passed in as a serializable list extra and deletes the chosen
 * ones on request. The adapter holds the selection. The toolbar's right button toggles select-all,
 * and tapping a row toggles that row. After each change the delete view's count is re-read from
 * the adapter. Tapping the delete view asks for confirmation. deleteSelectedAlarms then sends the
 * selection through the shared alarm request manager behind a loading dialog, removes the items
 * named in the result, and closes the screen once nothing is left.
 */
package com.cydedex.ui.event;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import account.AlarmRequestManager;

import app.http.ErrorCodes;
import app.util2.DialogUtils;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseCompatActivity;
import com.cydedex.library.base.CustomToolbarActivity;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.DeleteNumView;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.event.adapter.AlarmAdapter;

import java.util.List;
import java.util.Set;

public class AlarmEditActivity extends CustomToolbarActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private PullToRefreshListView    listView   = null;
    private AlarmAdapter             adapter    = null;
    private AlarmRequestManager      alarmRequest = null;
    /**
     * Raw list read from the extra; it is null if the extra is missing.
     */
    private List                     alarmList = null ;
    private Dialog                  progressDialog = null;
    private DeleteNumView             deleteNumView;
    /**
     * Must run after setContentView and after alarmList is read, since the views are looked up and
     * the adapter is built from that list.
     */
    private void bindViews()
    {
        listView = findViewById(AppResources.id.list_fragment);
        deleteNumView = findViewById(AppResources.id.events_del_viewgroup);

        adapter = new AlarmAdapter(this, alarmList, true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        deleteNumView.setOnClickListener(this);
    }

    @Override
    protected void onRightClick()
    {
        adapter.toggleSelectAll();
        // The count is read after toggling so the label matches the new selection.
        deleteNumView.setDeleNum(adapter.getSelectedItems().size());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected BaseCompatActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseCompatActivity.TransitionMode.FADE;
    }

    protected void deleteSelectedAlarms()
    {
        // The dialog is created on the first delete and re-shown on later ones.
        if(progressDialog == null)
        {
            progressDialog = DialogUtils.showDefaultLoadingDialog(this);
        }
        else
        {
            progressDialog.show();
        }

        Set selectedItems = adapter.getSelectedItems();
        alarmRequest.deleteAlarms(selectedItems, new AlarmRequestManager.ItemsListener()
        {
            @Override
            public void onResult(int errCode, List result)
            {
                // Dismissed on every result, success or failure, so the loading dialog never stays
                // up after a reply.
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                }

                if(ErrorCodes.isSuccess(errCode))
                {
                    // Only the items named in the result are removed, and the count is then
                    // re-read from the adapter.
                    adapter.removeAlarms(result);
                    deleteNumView.setDeleNum(adapter.getSelectedItems().size());
                    // Closes the screen when no alarms remain.
                    if(adapter.isEmpty())
                    {
                        finish();
                    }
                }
            }
        });
    }
    @Override
    protected void initViewsAndEvents(Bundle savedInstance)
    {
        alarmRequest  = AlarmRequestManager.getInstance();
        // Read before bindViews, which hands this list to the adapter.
        alarmList = (List)getSerializeFromExtra("alarm_list");
        setContentView(AppResources.layout.activity_alarmedit_list);

        setTitle(AppResources.string.title_events_edit_select_alarm);
        setRightTitle(AppResources.string.txt_alert_btn_select);

        bindViews();
        showToolbar();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case AppResources.id.events_del_viewgroup:
                DialogUtils.showAlertDialogResDefault(this, AppResources.string.txt_events_delete_item,
                        AppResources.string.cancel, AppResources.string.delete, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Only the positive button deletes; cancel just closes the dialog.
                                if(i == DialogInterface.BUTTON_POSITIVE)
                                    deleteSelectedAlarms();
                            }
                        });
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        Logger.logDebugMessage("-alarm---pos :" + position);
        // The list's position is one ahead of the adapter index, so a tap at 3 selects item 2.
        // Position 0 becomes -1 and is dropped by the range check.
        position -= 1;
        if(position >= 0 && position < adapter.getCount())
        {
            adapter.toggleSelection(v, position);
            deleteNumView.setDeleNum(adapter.getSelectedItems().size());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onLeftClick()
    {
        // The left button closes the screen without deleting anything.
        finish();
    }

}
