package com.cydedex.ui.activity;

/**
 * Hosts the device settings pages by the same "extra_fragment" protocol as StandardActivity
 * (with "extra_physical_id" and "device_item" handed on as the page's arguments).
 */
public class StandardActivity2 extends StandardActivity {
}
