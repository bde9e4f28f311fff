/*
 * Stand-in for fresco-helper's OnSaveListener (not served by any registry): tells whether an image
 * was fetched and written to the file asked for.
 */
package com.facebook.fresco.helper.listener;

public interface OnSaveListener {
    void onResult(boolean saved);
}
