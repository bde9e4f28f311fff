package com.cydedex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.cydedex.library.base.BaseFragment;

import app.navigation.EventMessage;
import app.navigation.NavigationHelper;

/**
 * A page of the fragment-stacking hosts (StandardActivity, BaseStandardActivity). After the
 * content view (onCreateView(inflater, container)) and the base's hooks it calls
 * initView(root, savedInstanceState) and then initFragment(savedInstanceState). The base's
 * startFragment and startFragmentForResult stack another page on this one through the host; the
 * started page hands its result back with setResult + finishFragment().
 */
public abstract class StandardFragment extends BaseFragment {

    protected View mLayoutView;

    @Override
    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutView = super.onCreateView(inflater, container, savedInstanceState);
        if (mLayoutView != null) {
            initView(mLayoutView, savedInstanceState);
            initFragment(savedInstanceState);
        }
        return mLayoutView;
    }

    protected void initView(View root, Bundle savedInstanceState) {
    }

    protected void initFragment(Bundle savedInstanceState) {
    }

    /** Saves the page's own values with its state (from onSaveInstanceState). */
    protected void onSaveState(Bundle outState) {
    }

    /** Puts back the values onSaveState saved, once the view is restored from a saved state. */
    protected void onRestoreState(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            onRestoreState(savedInstanceState);
        }
    }

    /** Tells the user the page has nothing to show (shown like the base's errors). */
    protected void showNoContent(boolean show) {
        toggleShowError(show, show ? getString(com.cydedex.R.string.txt_no_content) : null, null);
    }

    /** Posts the event on the default event bus. */
    protected void postEventMsg(EventMessage event) {
        NavigationHelper.openPlayer(event);
    }

    /** The device id the page was opened for (argument "extra_physical_id"). */
    protected String devIdFromArguments() {
        return stringFromArguments(EXTRA_PHYSICAL_ID);
    }

    /** Hides the host's action bar (the page shows its own bar, e.g. while editing). */
    protected void disableFragmentToolbar() {
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (bar != null) bar.hide();
        }
    }
}
