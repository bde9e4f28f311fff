package com.cydedex.support.widget.actionsheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * The sheet that ActionSheet and ActionListSheet show: a column of buttons at the bottom of the screen
 * with a cancel button under them. A button press closes the sheet after reporting its index; any other
 * way of closing it (cancel, back, a touch outside when allowed) reports a cancel.
 */
abstract class ActionSheetFragment extends DialogFragment {

    String cancelTitle;
    String[] otherTitles = new String[0];
    boolean cancelableOnTouchOutside;
    private boolean isCancel = true;

    /** Index of the pressed button among the other buttons. */
    abstract void onButtonClick(int index);

    abstract void onSheetDismiss(boolean isCancel);

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(requireContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        panel.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < otherTitles.length; i++) {
            final int index = i;
            panel.addView(button(otherTitles[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCancel = false;
                    onButtonClick(index);
                    dismissAllowingStateLoss();
                }
            }));
        }
        if (cancelTitle != null) {
            Button cancel = button(cancelTitle, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCancel = true;
                    dismissAllowingStateLoss();
                }
            });
            ((LinearLayout.LayoutParams) cancel.getLayoutParams()).topMargin = pad;
            panel.addView(cancel);
        }
        dialog.setContentView(panel);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private Button button(String title, View.OnClickListener listener) {
        Button b = new Button(requireContext());
        b.setText(title);
        b.setAllCaps(false);
        b.setBackgroundColor(Color.WHITE);
        b.setOnClickListener(listener);
        b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return b;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onSheetDismiss(isCancel);
    }

    void showIn(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }
}
