/*
 * Shows a full-width confirm dialog anchored near the bottom of the screen, and when its confirm
 * view is tapped it runs the caller's listener and then dismisses itself.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cydedex.AppResources;

/**
 * 单按钮弹出框
 */
public class ConfirmTipDialog extends Dialog {
    
    View.OnClickListener confirmListener;
    
    public ConfirmTipDialog(Context context,View.OnClickListener confirm) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.confirmListener = confirm;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_tip_full);
        
        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // With bottom gravity, y is an offset up from the bottom edge, so the dialog sits 320
        // pixels above it; a dimAmount of 0 leaves the content behind it undimmed.
        wlp.x = 0;
        wlp.y = 320;
        wlp.dimAmount = 0f;
        w.setAttributes(wlp);
        
        findViewById(AppResources.id.mTv_Enter).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The listener given to the constructor must be non-null; it runs before the
                // dialog is dismissed.
                confirmListener.onClick(v);
                dismiss();
            }
        });
    }
}
