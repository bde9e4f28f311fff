/*
 * Hosts a fragment whose class start passes in the "extra_fragment" extra. Back presses close the
 * activity at once when the back stack is empty; otherwise each visible BaseFragment is asked to
 * handle back, and the activity stays put if any of them does. When none handles it, a back stack
 * of exactly one entry finishes the activity, and the default back handling then runs.
 */
package com.cydedex.ui.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.fragment.BaseFragmentActivity;

import java.util.List;

public class StandardActivity extends BaseFragmentActivity {

    /**
     * Opens this activity showing the given fragment class.
     */
    public static void start(Context context, Class fragmentClass) {
        Logger.logDebugMessage("Fragment: " + fragmentClass.getName());
        Intent intent = new Intent(context, StandardActivity.class);
        intent.putExtra("extra_fragment", fragmentClass);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        boolean isFinish  = true;
        List<Fragment> list = getSupportFragmentManager().getFragments();
        // Every visible BaseFragment is asked, even after an earlier one has already handled back.
        for (int i = 0; i < list.size(); i++) {
            Fragment fragment = list.get(i);
            if (fragment != null && fragment instanceof BaseFragment){
                if (fragment.isVisible()) {
                    // a visible fragment that handles back keeps the activity open
                    if (((BaseFragment) fragment).onBackPressed()) {
                        isFinish = false;
                    }
                }
            }
        }
        // With one entry left and nothing handled, finish is called; super.onBackPressed below
        // still runs afterwards.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1 && isFinish){
            finish();
        }

        if (isFinish) {
        	super.onBackPressed();
		}
    }
}
