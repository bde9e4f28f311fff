package com.cydedex.support.util;

import app.util2.DialogUtils;

/**
 * Another name of app.util2.DialogUtils.
 */
public abstract class DialogUtil extends DialogUtils {
}
