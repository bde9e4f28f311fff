package com.cydedex.library.base;

/**
 * Another name of BaseAppCompatActivity; its callers name the shared TransitionMode through it.
 */
public abstract class BaseCompatActivity extends BaseAppCompatActivity {
}
