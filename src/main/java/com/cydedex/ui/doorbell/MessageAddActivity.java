/*
 * Shows a MessageAddFragment for the doorbell passed in the extra_device extra inside a
 * save/cancel frame. Cancel finishes the activity, and save is forwarded as an empty message with
 * what 0 to whatever Handler was registered through setHandler.
 */
package com.cydedex.ui.doorbell;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.data.DbellItem;
import com.cydedex.library.base.BaseSwipeSaveCancelActivity;

public class MessageAddActivity extends BaseSwipeSaveCancelActivity {

    private MessageAddFragment messageAddFragment;
    private Handler mHandler;
    public static final String EXTRA_DEVICE = "extra_device";

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_container_save_cancel);
        startActionMode();
        Intent intent = getIntent();
        DbellItem mdeviceItem = (DbellItem) intent.getSerializableExtra(EXTRA_DEVICE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        messageAddFragment = MessageAddFragment.getInstance(mdeviceItem);
        ft.replace(R.id.fragment_content, MessageAddFragment.getInstance(mdeviceItem));
        ft.commit();

    }


    @Override
    protected void onClickLeftItem() {
        finish();
    }

    /**
     * Save does nothing until a handler is registered, so the registering code must call
     * setHandler before the user taps save.
     */
    @Override
    protected void onClickRightItem() {
        if (mHandler != null)
            mHandler.sendEmptyMessage(0);
    }

    /**
     * Each call replaces the previous handler, so only the last one registered receives save
     * messages.
     */
    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }
}
