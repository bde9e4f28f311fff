/*
 * Declares the fragment navigation calls that an implementer provides: starting a fragment by
 * class, with or without a bundle or request code, hiding it, linking a result target, switching
 * fragments and popping back to a class.
 */
package com.cydedex.library.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface FragmentNavigator
{
    void startFragment(Fragment fragment, Class clazz, Bundle bundle);

    void startFragmentForResult(Fragment fragment, Class clazz, Bundle bundle, int requestCode);

    void startFragmentForResultNoBundle(Fragment fragment, Class clazz, int requestCode);

    void setFragmentHidden(Fragment fragment, boolean hidden);

    void setTargetFragment(Fragment fragment, Fragment targetFragment, int requestCode);

    void switchFragment(Fragment fragment, Fragment targetFragment);

    void popToFragment(Fragment from, Class clazz);
}
