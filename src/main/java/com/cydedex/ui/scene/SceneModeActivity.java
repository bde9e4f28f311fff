/*
 * Starts SceneModeFragment in the same way, for a result to the calling fragment. It also
 * overrides the back key so that visible BaseFragment instances can handle it before the activity
 * pops its back stack or closes.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.library.base.BaseFragment;
import com.cydedex.ui.fragment.BaseFragmentActivity;

import java.util.List;

import app.scenemode.SceneModeFragment;

public class SceneModeActivity extends BaseFragmentActivity {
    public static void launch(Fragment fragment, Context context, int i) {
        Intent intent = new Intent(context, SceneModeActivity.class);
        intent.putExtra("extra_fragment", SceneModeFragment.class);
        intent.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(intent, i);
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack there is nothing to pop, so the activity just closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
            return;
        }
        // A visible fragment may consume the back press itself
        boolean flag = true;
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        // Every visible BaseFragment is offered the press, not just the first one; if any of them
        // returns true, the default handling below is skipped.
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            if (fragment != null && fragment instanceof BaseFragment && fragment.isVisible()) {
                if (((BaseFragment) fragment).onBackPressed()) {
                    flag = false;
                }
            }
        }
        // With one entry left, popping it would leave the host empty, so the activity finishes;
        // super.onBackPressed still runs afterward because flag is true.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && flag) {
            finish();
        }
        if (flag) {
            super.onBackPressed();
        }
    }
}
