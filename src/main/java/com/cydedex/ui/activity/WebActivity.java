package com.cydedex.ui.activity;

/**
 * Hosts the web pages: the page class comes under "extra_fragment" (BrowserFragment), the page
 * reads "load_url", "load_title", "business_type" and "show_title" from the other extras.
 */
public class WebActivity extends StandardActivity {
}
