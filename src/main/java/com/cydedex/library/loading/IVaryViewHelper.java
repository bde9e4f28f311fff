package com.cydedex.library.loading;

import android.content.Context;
import android.view.View;

/**
 *  一个用来给View做加载过程切换的接口<br/>
 *  根据当前View走不同的状态
 */
public interface IVaryViewHelper {

    /**
     * 获得Context
     *
     * @return 上下文对象
     */
    Context getContext();

    /**
     * 获得View
     *
     * @return 视图
     */
    View getView();

    /**
     * 获得当前View
     *
     * @return 视图
     */
    View getCurrentLayout();

    /**
     * 加载布局
     *
     * @param layoutId 需要显示View ID
     * @return 加载出的视图
     */
    View inflate(int layoutId);

    /**
     * 显示新的View<br>
     * 和{@link #inflate(int)}配合使用
     *
     * @param view 新的视图
     */
    void showLayout(View view);

    /**
     * 恢复View至main view
     */
    void restoreView();
}
