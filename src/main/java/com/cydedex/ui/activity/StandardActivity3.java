package com.cydedex.ui.activity;

/**
 * A second host of settings pages by the same "extra_fragment" protocol as StandardActivity.
 */
public class StandardActivity3 extends StandardActivity {
}
