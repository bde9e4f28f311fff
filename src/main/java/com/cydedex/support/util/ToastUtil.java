package com.cydedex.support.util;

import app.util2.ToastUtils;

/**
 * The older name of app.util2.ToastUtils, with its older method names.
 */
public abstract class ToastUtil extends ToastUtils {

    public static int getColor(int id) {
        return ToastUtils.getColor(id);
    }

    public static void showMessage(CharSequence text) {
        showShortToast(text);
    }
}
