package com.cydedex.library.base;

/**
 * The app's activity manager under its other name: finish() closes the activity on top of the stack.
 */
public class BaseAppManager {

    public static void finish() {
        ActivityStack.finishActivity(ActivityStack.getTopActivity());
    }
}
