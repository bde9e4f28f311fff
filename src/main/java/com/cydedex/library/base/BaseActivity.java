package com.cydedex.library.base;

/**
 * Base of the app's plain screens: everything comes from BaseAppCompatActivity.
 * IS_USE_WHITE_THEME tells screens to use the light status bar look.
 */
public abstract class BaseActivity extends BaseAppCompatActivity {

    public static boolean IS_USE_WHITE_THEME = false;
}
