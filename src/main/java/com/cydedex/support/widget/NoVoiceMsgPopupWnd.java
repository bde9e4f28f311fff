/*
 * Shows a popup with a cancel button over a parent view, sized to the parent's width and the full
 * screen height, placed at the window's top-left corner with the anim_popup_bottom_500 animation
 * style. show creates the PopupWindow on demand, and mPopupWnd is non-null only while it is shown,
 * so repeat calls do nothing until it is dismissed.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.cydedex.AppResources;

public class NoVoiceMsgPopupWnd {
    private Context mContext;
    private View mCurrentView;
    private View mParentView;
    private PopupWindow mPopupWnd;

    public NoVoiceMsgPopupWnd(Context context, View parentView) {
        super();
        mContext = context;
        mParentView =parentView;
        initView();
    }

    /**
     * Reads the default display's height in pixels through WindowManager; show uses it as the
     * popup height.
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }


    private void initView()
    {
        mCurrentView = LayoutInflater.from(mContext).inflate(AppResources.layout.popup_no_voice_msg, null);
        mCurrentView.findViewById(AppResources.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dismisses only if the popup is shown, which also runs the dismiss listener that
                // clears mPopupWnd.
                if (null != mPopupWnd && mPopupWnd.isShowing()) {
                    mPopupWnd.dismiss();
                }
            }
        });
    }

    public void show() {
        if (null != mPopupWnd || null == mParentView) {
            return;
        }

        mPopupWnd = new PopupWindow(mCurrentView,mParentView.getWidth(),getScreenHeight(mContext));
        mPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                // Cleared so the next call to show builds a new window.
                mPopupWnd = null;
            }
        });
        mPopupWnd.setAnimationStyle(AppResources.style.anim_popup_bottom_500);
        try {
            // Gravity LEFT|TOP with offsets 0,0 places the popup at the top-left of the window
            // that holds mParentView.
            mPopupWnd.showAtLocation(mParentView, Gravity.LEFT|Gravity.TOP, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            // Reset so a failed show does not block later calls.
            mPopupWnd = null;
        }
    }
}
