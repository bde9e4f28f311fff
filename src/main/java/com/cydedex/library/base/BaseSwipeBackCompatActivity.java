package com.cydedex.library.base;

/**
 * Another name of BaseSwipeBackActivity.
 */
public abstract class BaseSwipeBackCompatActivity extends BaseSwipeBackActivity {
}
