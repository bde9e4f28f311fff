package com.cydedex.library.base;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.cydedex.library.R;

/**
 * A swipe-back screen edited under a cancel/save bar: startActionMode() shows the bar (an action
 * mode with a left "cancel" and a right "save" item), whose items call onClickLeftItem() and
 * onClickRightItem(). Closing the bar any other way than exitActionMode() counts as cancel.
 */
public abstract class BaseSwipeSaveCancelActivity extends BaseSwipeBackActivity {

    private ActionMode mActionMode;
    private TextView mLeftItem;
    private TextView mRightItem;
    private boolean mRightEnabled = true;
    private boolean mExiting;
    private int mLeftTextRes;
    private int mRightTextRes;

    protected abstract void onClickLeftItem();

    protected abstract void onClickRightItem();

    protected void startActionMode() {
        if (mActionMode != null) return;
        mExiting = false;
        mActionMode = startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                View view = LayoutInflater.from(BaseSwipeSaveCancelActivity.this).inflate(R.layout.actionmode_save_cancel, null);
                mLeftItem = view.findViewById(R.id.text_left);
                mRightItem = view.findViewById(R.id.text_right);
                if (mLeftTextRes != 0) mLeftItem.setText(mLeftTextRes);
                if (mRightTextRes != 0) mRightItem.setText(mRightTextRes);
                mRightItem.setEnabled(mRightEnabled);
                mLeftItem.setOnClickListener(v -> onClickLeftItem());
                mRightItem.setOnClickListener(v -> onClickRightItem());
                mode.setCustomView(view);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                mActionMode = null;
                if (!mExiting) {
                    onClickLeftItem();
                }
            }
        });
    }

    protected void exitActionMode() {
        if (mActionMode != null) {
            mExiting = true;
            mActionMode.finish();
        }
    }

    public void setRightItemEnable(boolean enable) {
        mRightEnabled = enable;
        if (mRightItem != null) mRightItem.setEnabled(enable);
    }

    protected void setRightItemText(int resId) {
        mRightTextRes = resId;
        if (mRightItem != null) mRightItem.setText(resId);
    }

    protected void setLeftItemText(int resId) {
        mLeftTextRes = resId;
        if (mLeftItem != null) mLeftItem.setText(resId);
    }
}
