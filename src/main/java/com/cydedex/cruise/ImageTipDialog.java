/*
 * Shows a bitmap in a full-width dialog anchored near the bottom of the screen, without dimming
 * what lies behind it.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cydedex.AppResources;

public class ImageTipDialog extends Dialog {

    Bitmap image;

    public ImageTipDialog(Context context, Bitmap bitmap) {
        super(context, AppResources.style.Theme_Light_NoTitle_Dialog);
        this.image = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.dialog_tip);

        Window w = getWindow();
        w.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        // Full width and only as tall as its content, raised 320 pixels from the bottom edge by
        // the bottom gravity set above.
        WindowManager.LayoutParams wlp = w.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.x = 0;
        wlp.y = 320;
        wlp.dimAmount = 0f;
        w.setAttributes(wlp);

        ImageView mIv = findViewById(AppResources.id.mIv);
        // A null bitmap leaves whatever image the layout defines.
        if(image != null){
            mIv.setImageBitmap(image);
        }
    }
}
