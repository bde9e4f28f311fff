/*
 * Keeps one lazily created instance holding a stack of activities in push order, so the static
 * helpers can finish one activity, finish all of them, read the most recently pushed one, or end
 * the whole process. Activities enter only through pushActivity, which creates the stack on first
 * use. Until then, every read treats the missing stack as empty.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.content.Context;

import java.util.AbstractCollection;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于 Activity 管理和应用程序退出
 */

public class ActivityStack {

    private static ActivityStack instance;
    private Stack activities = null;

    private ActivityStack() {
    }

    public static void finishAll() {
        getInstance().finishAllActivities();
    }

    public static void exitApp(Context context) {
        getInstance().exitProcess(context);
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    protected static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    public static void finishActivity(Activity activity) {
        getInstance().removeActivity(activity);
    }

    public static Activity getTopActivity() {
        return getInstance().peekTopActivity();
    }

    /**
     * Walks from the bottom of the stack (first pushed) upward, finishing each non-null activity
     * that is not already finishing, then empties the stack. The size is read once before the
     * loop, so if the stack shrinks meanwhile, the out-of-bounds exception is caught and the stack
     * is cleared anyway.
     */
    protected synchronized void finishAllActivities() {
        AbstractCollection stack = activities;
        if (stack != null) {
            try {
                int size = stack.size();
                for (int i = 0; i < size; i++) {
                    Activity activity = (Activity) activities.get(i);
                    if (activity != null) {
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                activities.clear();
            }
            activities.clear();
        }
    }

    /**
     * Finishes every tracked activity first, then kills this process by its own pid and calls
     * System.exit(0). Any exception ends the sequence without being reported.
     */
    protected void exitProcess(Context context) {
        try {
            finishAllActivities();
            int myPid = android.os.Process.myPid();
            android.os.Process.killProcess(myPid);
            System.exit(0);
        } catch (Exception e) {
        }
    }

    protected void pushActivity(Activity activity) {
        if (activities == null) {
            activities = new Stack();
        }
        activities.add(activity);
    }

    /**
     * Removes the activity from the stack and finishes it unless it is already finishing. A null
     * activity or a stack that was never created leaves everything unchanged.
     */
    protected void removeActivity(Activity activity) {
        if (activity != null && activities != null) {
            activities.remove(activity);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    protected Activity peekTopActivity() {
        // The top is the most recent push, or null when nothing is on the stack.
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        return (Activity) activities.lastElement();
    }
}
