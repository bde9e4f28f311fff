/*
 * Starts a BaseFragmentActivity that is given ModeNameFragment as its fragment class and a
 * back-stack flag, both as extras, and delivers the result to the calling fragment under the
 * request code i.
 */
package com.cydedex.ui.scene;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.ui.fragment.BaseFragmentActivity;

import app.scenemode.ModeNameFragment;

public class CreateNewModeActivity extends BaseFragmentActivity {

    public static void launch(Fragment fragment, Context context, int i) {
        Intent intent = new Intent(context, CreateNewModeActivity.class);
        intent.putExtra("extra_fragment", ModeNameFragment.class);
        intent.putExtra("add_to_back_stack", true);
        fragment.startActivityForResult(intent, i);
    }
}
