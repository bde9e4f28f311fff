/*
 * Calls a page implements to show loading, error and network-failure states.
 */
package com.cydedex.library.base;

public interface BaseView {
    void showLoading(String msg);

    void showNetError();

    void showException(String msg);

    void showError(String msg);

    void hideLoading();
}
