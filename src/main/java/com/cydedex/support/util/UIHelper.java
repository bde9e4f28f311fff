package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.CydedexApp;
import com.cydedex.R;

/**
 * ui helper class
 */
public class UIHelper {
    /**
     * @brief Display the specified string on the bottom of the UI thread
     * @param context Context
     * @param resId the string shows
     */
    public static void showToast(Context context, int resId) {
        // The string is resolved through the application context, not through context.
        showToast(context, CydedexApp.getAppContext().getString(resId));
    }

    /**
     * @brief 在UI线程的底部显示指定字符串
     * @param context Context
     * @param resId   需要显示的字符串
     */
    public static void showToast(Context context, CharSequence resId) {
        getToast(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * @brief 在UI线程的底部显示指定字符串, duration 比普通的提示时间稍长
     * @param context Context
     * @param resId   需要显示的字符串
     */
    public static void showLongToast(Context context, int resId) {
        showLongToast(context, CydedexApp.getAppContext().getString(resId));
    }

    /**
     * @brief 在UI线程的底部显示指定字符串, duration 比普通的提示时间稍长
     * @param context Context
     * @param resId   需要显示的字符串
     */
    public static void showLongToast(Context context, CharSequence resId) {
        getToast(context, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * @brief 在UI线程的居中显示指定字符串
     * @param context Context
     * @param resId  需要显示的字符串
     */
    public static void showCenterToast(Context context, int resId) {
        showCenterToast(context, CydedexApp.getAppContext().getString(resId));
    }

    /**
     * @brief 在UI线程的居中显示指定字符串
     * @param context Context
     * @param resId  需要显示的字符串
     */
    public static void showCenterToast(Context context, CharSequence resId) {
        Toast t = getToast(context, resId, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER, 0, 0);
        t.show();
    }

    /**
     * basing on the specified view to show the toast text
     * @param view the view position at
     * @param resId the toast text
     */
    public static void showToastAt(View view, int resId) {
        showToastAt(view, view.getContext().getString(resId));
    }

    /**
     * basing on the specified view to show the toast text
     * @param view the view position at
     * @param resId the toast text
     */
    public static void showToastAt(View view, CharSequence resId) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Places the toast's top toast_height px above the view's vertical centre, in window
        // pixels. A view at y 400 with height 100 and a toast_height of 48 gives 402. The
        // dimension is truncated to int.
        int h = at[1] + view.getHeight() / 2 - (int) (view.getContext().getResources().getDimension(R.dimen.toast_height));
        Toast t = getToast(view.getContext(), resId, Toast.LENGTH_SHORT);
        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, h);
        t.show();
    }

    /**
     * clear unused resources
     */
    public static void clearToast() {
        // Cancels the shared toast and drops it, so the next call builds a new one.
        if (sInstance != null) {
            sInstance.toast.cancel();
            sInstance = null;
        }
    }

    /**
     * One Toast is shared by every show method, so a new message replaces the one on screen
     * instead of queuing behind it.
     */
    private static OrgToast sInstance = null;

    @SuppressLint("ShowToast")
    private static Toast getToast(Context context, CharSequence resId, int duration) {
        if (sInstance == null) {
            // Built on the application context, so the shared toast never keeps the caller's
            // context.
            Toast t = Toast.makeText(CydedexApp.getAppContext(), resId, duration);
            sInstance = new OrgToast(t);
        } else {
            sInstance.toast.setText(resId);
            sInstance.toast.setDuration(duration);
            // Undoes the position that showCenterToast or showToastAt set on the shared toast.
            sInstance.resetGravity();
        }
        return sInstance.toast;
    }

    /**
     * 隐藏输入法键盘的事件监听类
     */
    public static class HideSoftInputAction implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is consumed. Other actions return false so default handling
            // continues.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager inputManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null && inputManager.isActive()) {
                    inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    }

    /** 原始 Toast 状态的封装类 */
    static final class OrgToast {
        /**系统Toast对象 */
        public final Toast toast;

        /** 原始 Gravity 值 */
        public final int gravity;

        /** 原始 x 坐标偏移值 */
        public final int xOffset;

        /** 原始 y 坐标偏移值 */
        public final int yOffset;

        /**
         * Captures the position the toast had when created; resetGravity restores it.
         */
        public OrgToast(Toast toast) {
            this.toast = toast;
            gravity = toast.getGravity();
            xOffset = toast.getXOffset();
            yOffset = toast.getYOffset();
        }

        /** 重置系统 Toast 的位置属性值 */
        public void resetGravity() {
            toast.setGravity(gravity, xOffset, yOffset);
        }
    }

    /**
     * 设置EditText控件的显示内容为只读显示
     * @param edit EditText控件对象
     * @param readOnly true,只读显示;false,可读写显示
     */
    public static void setReadOnly(EditText edit, boolean readOnly) {
        // A null edit is ignored. The cursor and both focus flags switch together, so a read-only
        // field takes neither touch nor key focus.
        if (edit != null) {
            edit.setCursorVisible(!readOnly);
            edit.setFocusable(!readOnly);
            edit.setFocusableInTouchMode(!readOnly);
        }
    }
}
