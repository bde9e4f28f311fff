/*
 * Hosts a stack of fragments in one container, R.id.fragment_content. The launching intent names
 * the first fragment's class in EXTRA_FRAGMENT, the remaining extras become that fragment's
 * arguments, and it is placed with replace. Later screens are pushed through startFragment, which
 * builds the fragment by reflection, links it to its requester when it is a StandardFragment,
 * hides the requester's top-level fragment and adds the new one on the back stack.
 * mFirstFragmentOnBackStack connects the launch to onBackPressed, so that Back finishes the
 * activity instead of popping the first fragment.
 */
package com.cydedex.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.library.base.BaseAppCompatActivity;
import com.cydedex.library.base.BaseSwipeBackActivity;
import com.cydedex.library.base.BaseSwipeBackFragment;
import com.cydedex.library.widget.statusbar.StatusBarHelper;

public abstract class BaseStandardActivity extends BaseSwipeBackActivity implements BaseSwipeBackFragment.OnAddFragmentListener
{

    /**
     * Boolean intent extra read with a default of true; false keeps the first fragment off the
     * back stack.
     */
    public static final String EXTRA_ADD_FRAGMENT_TO_BACKSTACK = "add_to_back_stack";

    /**
     * Intent extra that carries the Class of the first fragment as a Serializable.
     */
    public static final String EXTRA_FRAGMENT = "extra_fragment";

    /**
     * Defaults to true and takes the intent's choice at launch, so a back-stack count of one can
     * be read as "only the first fragment is left".
     */
    private boolean mFirstFragmentOnBackStack = true;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        setContentView(R.layout.activity_standard);
        if(intent != null && intent.hasExtra(EXTRA_FRAGMENT))
        {
            Bundle args = intent.getExtras();
            Class<? extends Fragment> fragClass = (Class<? extends Fragment>) args.getSerializable(EXTRA_FRAGMENT);
            // The class entry is removed so the fragment's arguments carry only the caller's own
            // extras.
            args.remove(EXTRA_FRAGMENT);

            // If the class was the only extra, the bundle is empty and becomes null, and
            // createFragment then gives the fragment a fresh empty Bundle instead.
            Bundle fragArg = args.isEmpty() ? null : args;

            Fragment targetFragment = createFragment(fragClass, fragArg);
            boolean backToStack = intent.getBooleanExtra(EXTRA_ADD_FRAGMENT_TO_BACKSTACK, true);
            mFirstFragmentOnBackStack = backToStack;

            replaceFragment(targetFragment, backToStack);
        }
    }

    /**
     * The helper is created on the first call with the arguments 1 and 2; later calls reuse it and
     * only change the color.
     */
    public void setTintStatusbar(int color)
    {
        if(mStatusBarHelper == null)
        {
            mStatusBarHelper = new StatusBarHelper(this, 1, 2);
        }
        mStatusBarHelper.setColor(color);
    }

    public void onBackPressed()
    {
        // With zero back-stack entries, or one entry holding the first fragment, the activity
        // finishes. Back therefore never pops the first fragment and never leaves an empty
        // container; only entries above the first fragment are popped.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            finish();
        } else
        {
            if(getSupportFragmentManager().getBackStackEntryCount() == 1 && mFirstFragmentOnBackStack)
            {
                finish();
            } else
            {
                super.onBackPressed();
            }
        }
    }

    /**
     * Each shorter overload fills the missing bundle with null and the request code with -1, then
     * delegates to one of the two four-argument forms.
     */
    public void startFragment(Fragment fromFragment, Class<? extends Fragment> target)
    {
        startFragment(fromFragment, target, null, -1);
    }

    public void startFragment(Fragment fromFragment, Class<? extends Fragment> target, Bundle bundleArgs)
    {
        startFragment(fromFragment, target, bundleArgs, -1);
    }


    public void startFragment(Fragment fromFragment, Class<? extends Fragment> target, int requestCode)
    {
        startFragment(fromFragment, target, null, requestCode);
    }

    public void startFragment(Fragment fromFragment, Class<? extends Fragment> target, Bundle bundleArgs, int requestCode)
    {
        // createFragment always sets arguments, either the given bundle or an empty one.
        Fragment targetFragment = createFragment(target, bundleArgs);
        addFragment(fromFragment, targetFragment, requestCode);
    }

    public void startFragment(Fragment fromFragment, Fragment targetFragment)
    {
        startFragment(fromFragment, targetFragment, null, -1);
    }

    public void startFragment(Fragment fromFragment, Fragment targetFragment, Bundle bundleArgs)
    {
        startFragment(fromFragment, targetFragment, bundleArgs, -1);
    }

    public void startFragment(Fragment fromFragment, Fragment targetFragment, int requestCode)
    {
        startFragment(fromFragment, targetFragment, null, requestCode);
    }

    public void startFragment(Fragment fromFragment, Fragment targetFragment, Bundle bundleArgs, int requestCode)
    {
        // For an existing instance, arguments are replaced only when a bundle is supplied; a null
        // bundle keeps whatever the fragment already has.
        if(targetFragment != null && bundleArgs != null)
        {
            targetFragment.setArguments(bundleArgs);
        }
        addFragment(fromFragment, targetFragment, requestCode);
    }

    public void replaceFragment(Fragment fragment, boolean isAddToBackStack)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever currently occupies the container, and the tag is the simple
        // class name, so two instances of one class share a tag.
        transaction.replace(R.id.fragment_content, fragment, fragment.getClass().getSimpleName());
        if(isAddToBackStack)
        {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
    }

    private void addFragment(Fragment fromFragment, Fragment targetFragment, int requestCode)
    {
        // Only StandardFragment targets learn which fragment asked and the request code; any other
        // fragment type is added without that link.
        if(targetFragment instanceof StandardFragment)
        {
            ((StandardFragment) targetFragment).setRequestFragment(fromFragment);
            ((StandardFragment) targetFragment).setRequestCode(requestCode);
        }

        String currentFragmentTag = targetFragment.getClass().getSimpleName();

        // The walk climbs to the outermost fragment, because a nested fromFragment belongs to a
        // child manager; the fragment hidden in this activity's manager must be the top-level one,
        // and hiding it hides its children too.
        Fragment hiddenFragment = fromFragment;
        while(hiddenFragment.getParentFragment() != null)
        {
            hiddenFragment = hiddenFragment.getParentFragment();
        }

        // add keeps the requester alive under the new fragment, and the four animations cover
        // enter, exit and their reverse on pop. Popping this entry undoes both the add and the
        // hide, so the requester shows again.
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.h_fragment_enter,
                        R.anim.h_fragment_exit,
                        R.anim.h_fragment_pop_enter,
                        R.anim.h_fragment_pop_exit).add(R.id.fragment_content, targetFragment, currentFragmentTag)
                .hide(hiddenFragment)
                .addToBackStack(currentFragmentTag)
                .commit();
    }

    public <T extends Fragment> T createFragment(Class<T> factory, Bundle args)
    {
        try
        {
            // newInstance needs an accessible no-argument constructor. Any exception while
            // creating the fragment becomes a RuntimeException that carries only a fixed message.
            T fragment = factory.newInstance();
            if(fragment != null)
            {
                if(args != null)
                {
                    fragment.setArguments(args);
                } else
                {
                    fragment.setArguments(new Bundle());
                }
            }
            return fragment;
        } catch(Exception e)
        {
            throw new RuntimeException("StandardActivity::newFragment() failed.");
        }
    }

    /**
     * This activity uses the fade transition when it opens and closes.
     */
    @Override
    protected BaseAppCompatActivity.TransitionMode getOverridePendingTransitionMode()
    {
        return BaseAppCompatActivity.TransitionMode.FADE;
    }


    public static interface FragmentCallback
    {
        public boolean onBackPressed();
    }
}
