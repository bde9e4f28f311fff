package com.cydedex.library.base;

/**
 * Stages rise from INITIAL 0 to DESTROYED 4 as a component comes up.
 */
public interface IComStatus {
    /**
     * 初始化
     */
    int INITIAL = 0;

    /**
     * 已创建
     */
    int CREATED = 1;

    /**
     * 已启动
     */
    int STARTED = 2;

    /**
     * 已运行
     */
    int RUNNING = 3;

    /**
     * 已销毁
     */
    int DESTROYED = 4;

    /**
     * 获取当前状态
     * @return 组件状态
     */
    int getStatus();
}
