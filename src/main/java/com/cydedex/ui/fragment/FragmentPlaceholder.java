/*
 * An empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.cydedex.ui.fragment;

public abstract class FragmentPlaceholder {
}
