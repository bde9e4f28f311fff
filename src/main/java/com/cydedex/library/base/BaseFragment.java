/*
 * Base page fragment that tracks where it is in its lifecycle and answers whether it can still be
 * used. Lifecycle callbacks write an IComStatus value into mStatus, and onAttach/onDetach set a
 * separate attached flag. isFragmentValid combines the two, and a set of alias methods all return
 * its answer. BaseView calls are routed to the error, network and loading toggles. Argument
 * helpers return a default or null when the bundle or key is absent, and showEmptyView swaps the
 * empty_content view against the view given to setRefreshView.
 */
package com.cydedex.library.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseFragment extends BaseSwipeBackFragment implements BaseView, IComStatus {

    public final String TAG = getClass().getSimpleName();

    private boolean mIsAttached = false;           // when onAttach() mIsAttached=true;  onDetach() mIsAttached=false
    /**
     * Starts at 0, which equals INITIAL, so a fragment that has not reached onCreate is reported
     * invalid.
     */
    private int mStatus = 0;

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_ROOM_ITEM = "extra_room_item";
    public static final String EXTRA_DEVICE_ITEM = "device_item";
    public static final String EXTRA_PHYSICAL_ID = "extra_physical_id";
    public static final String EXTRA_ROOM_ID = "extra_room_id";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsAttached = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = CREATED;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A view rebuilt after onDestroyView passes through here, which moves the status off
        // DESTROYED so the fragment reads as valid again.
        mStatus = CREATED;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mStatus = STARTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatus = RUNNING;
    }

    @Override
    public void onPause() {
        // Teardown callbacks lower the status before calling super, so code running inside the
        // superclass teardown already sees the reduced state.
        mStatus = STARTED;
        super.onPause();
    }

    @Override
    public void onStop() {
        mStatus = CREATED;
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Set to DESTROYED as soon as the view is torn down, so isFragmentValid turns false then,
        // not only at onDestroy.
        mStatus = DESTROYED;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        mStatus = DESTROYED;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Cleared before super so the fragment already reads invalid during the superclass detach.
        mIsAttached = false;
        super.onDetach();
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void showError(String msg) {
        // showError and showException both go to the same error toggle with a null third argument.
        toggleShowError(true, msg, null);
    }

    @Override
    public void showException(String msg) {
        toggleShowError(true, msg, null);
    }

    @Override
    public void showNetError() {
        toggleNetworkError(true, null);
    }

    @Override
    public void showLoading(String msg) {
        toggleShowLoading(true, null);
    }

    /** The loading state with no message. */
    public void showLoading() {
        showLoading(null);
    }

    @Override
    public void hideLoading() {
        toggleShowLoading(false, null);
    }

    /**
     * True only when attached and the status is CREATED, STARTED or RUNNING. For example, after
     * onStop (CREATED) it stays true, and after onDestroyView (DESTROYED) it is false.
     */
    public boolean isFragmentValid() {
        return mIsAttached && INITIAL != mStatus && DESTROYED != mStatus;
    }

    /** isFragmentValid() under the other names the pages use. */
    public boolean isAlive() {
        return isFragmentValid();
    }

    public boolean isFragmentAlive() {
        return isFragmentValid();
    }

    public boolean isFragmentActive() {
        return isFragmentValid();
    }

    public boolean isActive() {
        return isFragmentValid();
    }

    public boolean isValid() {
        return isFragmentValid();
    }

    public boolean isPageActive() {
        return isFragmentValid();
    }

    public boolean isFragmentReady() {
        return isFragmentValid();
    }

    /** Valid and with its view still there. */
    public boolean isViewAlive() {
        return isFragmentValid() && getView() != null;
    }

    public boolean isAttached() {
        return mIsAttached;
    }

    public void runOnUiThread(Runnable runnable) {
        // Goes through getActivity(), so call it only while the fragment is attached; check
        // isAttached or isFragmentValid first.
        getActivity().runOnUiThread(runnable);
    }

    /** Turns the host's swipe-back on or off (hosts that support it: SwipeBackActivityBase). */
    protected void setSwipeBackEnable(boolean enable) {
        if (getActivity() instanceof com.cydedex.library.swipeback.SwipeBackActivityBase) {
            ((com.cydedex.library.swipeback.SwipeBackActivityBase) getActivity()).setSwipeBackEnable(enable);
        }
    }

    public int getColor(int id) {
        return getResources().getColor(id);
    }

    public float getDimension(int dimenId) {
        return getResources().getDimension(dimenId);
    }

    protected String stringFromArguments(String key) {
        Bundle b = getArguments();
        // A missing bundle and a missing key both yield null.
        return b != null ? b.getString(key, null) : null;
    }

    protected boolean booleanFromArguments(String key, boolean defValue) {
        Bundle b = getArguments();
        return b != null ? b.getBoolean(key, defValue) : defValue;
    }

    protected int intFromArguments(String key, int defValue) {
        Bundle b = getArguments();
        return b != null ? b.getInt(key, defValue) : defValue;
    }

    protected long longFromArguments(String key, long defValue) {
        Bundle b = getArguments();
        return b != null ? b.getLong(key, defValue) : defValue;
    }

    protected <T extends Serializable> T serializeFromArguments(String key) {
        Bundle b = getArguments();
        // The cast to T is unchecked, so a stored value of another Serializable type fails with
        // ClassCastException only where the caller assigns it.
        return (T) ((b == null || !b.containsKey(key)) ? null : b.getSerializable(key));
    }

    @SuppressWarnings("unchecked")
    protected <T extends Parcelable> T parcelableFromArguments(String key) {
        Bundle b = getArguments();
        return (T) ((b == null || !b.containsKey(key)) ? null : b.getParcelable(key));
    }

    /** Convenience method for retrieving an {@link java.util.ArrayList} of {@link android.os.Parcelable} items from the fragment's
     * arguments.
     *
     * @param key the key whose value should be retrieved.
     * @param <T> the type of the {@link android.os.Parcelable} item.
     * @return <code>null</code> if the arguments are non-existent or the requested key-value pair does not exist.  Otherwise, return
     * the associated value as an {@link java.util.ArrayList} of the requested type. */
    public <T extends Parcelable> ArrayList<T> parcelableArrayListFromArguments(String key) {
        Bundle b = getArguments();
        return b == null || !b.containsKey(key) ? null : b.<T>getParcelableArrayList(key);
    }

    private Handler handler;
    private View refreshView;

    /** A handler on the main thread for the page's own messages. */
    protected Handler getHandler() {
        // Created on first use and then reused, so messages posted through it share the main
        // looper's queue and can be removed through the same handler.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** The list that pulls to refresh; showEmptyView hides it when empty unless isRefreshEnabledForEmpty. */
    protected void setRefreshView(View view) {
        refreshView = view;
    }

    /** Shows the page's empty view (id empty_content) in place of its list. */
    protected void showEmptyView(boolean empty) {
        // rootView may be null before the layout is set up; in that case there is no empty view,
        // and only the refresh view is touched.
        View emptyView = rootView == null ? null : rootView.findViewById(com.cydedex.R.id.empty_content);
        if (emptyView != null) {
            emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
        if (refreshView != null) {
            // Hidden only when the list is empty, isRefreshEnabledForEmpty is false and an empty
            // view exists to take its place. With empty=true and the default true it stays
            // VISIBLE, and without empty_content it also stays VISIBLE, so the page is never left
            // blank.
            refreshView.setVisibility(empty && !isRefreshEnabledForEmpty() && emptyView != null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Defaults for subclasses to override; of these, this class itself reads only
     * isRefreshEnabledForEmpty.
     */
    protected boolean isHeaderEnabled() {
        return false;
    }

    protected boolean hasDevice() {
        return false;
    }

    protected boolean isRefreshEnabledForEmpty() {
        return true;
    }

    public boolean isLoadMoreEnabled() {
        return true;
    }
}
