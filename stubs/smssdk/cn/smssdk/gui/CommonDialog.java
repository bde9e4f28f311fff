/* Stand-in for the MobTech SMSSDK GUI dialog helper: a plain indeterminate progress dialog. */
package cn.smssdk.gui;

import android.app.Dialog;
import android.content.Context;

public class CommonDialog {
    public static Dialog ProgressDialog(Context context) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }
}
