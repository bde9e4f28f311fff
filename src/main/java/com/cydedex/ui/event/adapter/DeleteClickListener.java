/*
 * Handles a row's delete button: it is created on each bind with the adapter and that row's
 * position, and shows a cancel/confirm dialog whose ConfirmDeleteListener performs the delete on
 * confirmation.
 */
package com.cydedex.ui.event.adapter;

import android.view.View;

import com.cydedex.AppResources;

import app.util2.DialogUtils;

class DeleteClickListener implements View.OnClickListener
{

    final AlarmListAdapter adapter;

    final int position;

    @Override
    public void onClick(View view)
    {
        DialogUtils.showAlertDialogResDefault(adapter.context, AppResources.string.dlg_delete_alarm_item, AppResources.string.cancel, AppResources.string.dlg_delete_alarm_item_yes, new ConfirmDeleteListener(this));
    }

   DeleteClickListener(AlarmListAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }
}
