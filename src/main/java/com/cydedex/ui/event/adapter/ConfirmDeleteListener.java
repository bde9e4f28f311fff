/*
 * Confirms a pending delete: when the dialog's positive button is pressed, it takes the adapter
 * and row position stored in the DeleteClickListener and has that adapter delete the item there;
 * other buttons do nothing.
 */
package com.cydedex.ui.event.adapter;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {


    final DeleteClickListener deleteListener;

    @Override
    public void onClick(DialogInterface dia, int pos)
    {
        if (pos == DialogInterface.BUTTON_POSITIVE)
        {
            int position = deleteListener.position;
            AlarmListAdapter alarmListAdapter = deleteListener.adapter;
            alarmListAdapter.deleteItem(alarmListAdapter.getItem(position), position);
        }
    }

    ConfirmDeleteListener(DeleteClickListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }
}
