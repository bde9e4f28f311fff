/*
 * Hosts a stack of fragments in the fragment_content container of one activity and implements
 * FragmentNavigator over the support FragmentManager. At start-up initViewsAndEvents reads a
 * fragment class from the "extra_fragment" intent extra, builds it reflectively through
 * newFragment with the remaining extras as its arguments, and installs it with a replace. Most
 * later navigation (startFragment, startFragmentForResult, switchFragment, setTargetFragment,
 * popToFragment) ends in replaceFragment, which adds the new fragment over the current one, hides
 * the current one and records a back-stack entry. mFirstFragmentOnBackStack, set at start-up,
 * tells onBackPressed whether the bottom back-stack entry is the initial fragment, in which case
 * back finishes the activity.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.AppResources;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.base.FragmentNavigator;
import com.cydedex.support.util.Logger;

public abstract class BaseFragmentActivity extends BaseActivity2 implements FragmentNavigator
{
    /**
     * Whether the initial fragment was pushed onto the back stack; it starts as true, is
     * overwritten from the add_to_back_stack extra in initViewsAndEvents, and is read only by
     * onBackPressed.
     */
    private boolean mFirstFragmentOnBackStack = true;

    /**
     * Instantiates clsFragment through its no-argument constructor and always gives it an
     * arguments Bundle, an empty one when args is null, so getArguments() is non-null for
     * fragments created here. Any exception from instantiation or from the cast to Fragment is
     * swallowed and replaced by a RuntimeException, so callers get either a fragment or that
     * exception.
     */
    public Fragment newFragment(Class clsFragment, Bundle args)
    {
        try
        {
            final Fragment fragment = (Fragment) clsFragment.newInstance();
            if (fragment != null)
            {
                if (args != null)
                {
                    fragment.setArguments(args);
                }
                else
                {
                    fragment.setArguments(new Bundle());
                }
            }
            return fragment;
        }
        catch (Exception e)
        {
        }
        throw new RuntimeException("StandardActivity::newFragment() failed.");
    }

    /**
     * 启动片段(Fragment)
     * @param fromFragment 原(源)片段
     * @param targetFragment 目标(标)片段
     * @param requestCode 请求码(TargetFragment通过Result回传返回值)
     */
    private void replaceFragment(Fragment fromFragment, Fragment targetFragment, int requestCode)
    {
        Logger.logDebugMessage("Fragment: " + targetFragment.getClass().getName());

        // Only BaseFragment targets learn their source fragment and request code; any other
        // Fragment is shown without that link.
        if (targetFragment instanceof BaseFragment)
        {
            BaseFragment baseFragment = (BaseFragment) targetFragment;
            baseFragment.setPreviousFragment(fromFragment);
            baseFragment.setRequestCode(requestCode);
        }

        // The simple class name is used as both tag and back-stack name, so two instances of the
        // same class share one tag.
        String name = targetFragment.getClass().getSimpleName();
        // a page inside another (a view pager's tab) is hidden with the page of this activity that holds it
        while (fromFragment.getParentFragment() != null)
            fromFragment = fromFragment.getParentFragment();

        // Adding the target and hiding the source, instead of replacing, keeps the source
        // fragment's view and state alive; popping this entry removes the target and shows the
        // source again. The four animations are enter, exit, pop-enter and pop-exit, in that
        // order.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AppResources.anim.h_fragment_enter, AppResources.anim.h_fragment_exit, AppResources.anim.h_fragment_pop_enter, AppResources.anim.h_fragment_pop_exit)
                   .add(AppResources.id.fragment_content, targetFragment, name)
                   .hide(fromFragment)
                   .addToBackStack(name)
                   .commit();
    }

    public void showFragment(Fragment fromFragment, Fragment targetFragment, Bundle bundle, int requestCode)
    {
        // A null bundle leaves the target's existing arguments untouched, which is what
        // setTargetFragment and switchFragment rely on.
        if (targetFragment != null && bundle != null)
            targetFragment.setArguments(bundle);

        replaceFragment(fromFragment, targetFragment, requestCode);
    }

    /** Shows the fragment in place of the current one (see setFragmentHidden). */
    public void showFragment(Fragment fragment, boolean addToBackStack)
    {
        setFragmentHidden(fragment, addToBackStack);
    }

    @Override
    public void startFragment(Fragment fromFragment, Class targetFragment, Bundle data)
    {
        // -1 is the request code passed wherever no result is asked for; switchFragment and
        // popToFragment use the same value.
        startFragmentForResult(fromFragment, targetFragment, data, -1);
    }

    @Override
    public void startFragmentForResult(Fragment fromFragment, Class targetFragment, Bundle data, int requestCode)
    {
        Fragment fragment = newFragment(targetFragment, data);
        replaceFragment(fromFragment, fragment, requestCode);
    }

    @Override
    public void startFragmentForResultNoBundle(Fragment fromFragment, Class targetFragment, int requestCode)
    {
        startFragmentForResult(fromFragment, targetFragment, null, requestCode);
    }

    /**
     * Activity切换效果
     */
    @Override
    protected BaseActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseActivity.TransitionMode.FADE;
    }

    @Override
    public void setTargetFragment(Fragment originFragment, Fragment targetFragment, int requestCode)
    {
        showFragment(originFragment, targetFragment, null, requestCode);
    }

    @Override
    public void switchFragment(Fragment fromFragment, Fragment targetFragment)
    {
        showFragment(fromFragment, targetFragment, null, -1);
    }

    @Override
    public void setFragmentHidden(Fragment toFragment, boolean addToBackStack)
    {
        Logger.logDebugMessage("Fragment: " + toFragment.getClass().getName());

        // Despite the name this is a replace: every fragment in fragment_content is removed and
        // toFragment is added, and back can undo it only when addToBackStack is true.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(AppResources.id.fragment_content, toFragment, toFragment.getClass().getSimpleName());

        if (addToBackStack)
            transaction.addToBackStack(toFragment.getClass().getSimpleName());

        transaction.commit();
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        Intent intent   = getIntent();

        // The layout is set first so the fragment_content container exists for the transaction
        // that follows.
        setContentView(AppResources.layout.activity_standard);

        if (intent != null && intent.hasExtra("extra_fragment"))
        {
            Bundle b    = intent.getExtras();
            Class clsFragment   = (Class)b.getSerializable("extra_fragment");
            // Dropping the class entry leaves only the page's own extras, add_to_back_stack among
            // them when present, as the fragment's arguments; an empty remainder becomes null,
            // which newFragment turns into an empty Bundle.
            b.remove("extra_fragment");

            Bundle bundle   = b.isEmpty() ? null : b;
            Fragment fragment   = newFragment(clsFragment, bundle);

            mFirstFragmentOnBackStack = intent.getBooleanExtra("add_to_back_stack", true);
            setFragmentHidden(fragment, mFirstFragmentOnBackStack);
        }
    }

    @Override
    public void onBackPressed()
    {
        // With the flag true, start on fragment A (one entry), then push B (two entries): the
        // first back press pops to A; the second sees one entry and finishes, rather than popping
        // the only replace and leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            finish();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() == 1 && mFirstFragmentOnBackStack)
        {
            finish();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void popToFragment(Fragment fragment, Class newCls)
    {
        startFragmentForResult(fragment, newCls, null, -1);
    }
}
