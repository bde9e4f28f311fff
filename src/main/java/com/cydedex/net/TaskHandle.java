/*
 * Describes a handle whose status() reports a task's lifecycle code and whose cancel() comes from
 * Cancelable. Two shared constants give ready-made terminal handles whose cancel always returns
 * false.
 */
package com.cydedex.net;

/**
 * 定义可获取任务真实状态与取消的任务
 */
public interface TaskHandle extends Cancelable {

    int STATUS_PENDING = 0;
    int STATUS_RUNNING = 1;

    /**
     * 回调到{@link android.os.Handler}中执行任务
     */
    int STATUS_CALLBACK = 2;

    /**
     * End states are negative, so a status >= 0 test, as in WorkThread's cancel, separates live
     * tasks from ended ones.
     */
    int STATUS_FINISHED = -1;

    int STATUS_CANCELED = -2;


    /**
     * 返回任务当前状态，默认为： {@link #STATUS_PENDING}
     * @return 任务当前状态
     */
    int status();

    /**
     * 已结束状态的 {@link  TaskHandle}, 不可取消
     */
    TaskHandle FINISHED_HANDLE = new TaskHandle() {
        @Override
        public int status() {
            return STATUS_FINISHED;
        }

        @Override
        public boolean cancel() {
            return false;
        }
    };

    /**
     * 已取消状态的 {@link  TaskHandle}, 不可取消
     */
    TaskHandle CANCELED_HANDLE = new TaskHandle() {
        @Override
        public int status() {
            return STATUS_CANCELED;
        }

        @Override
        public boolean cancel() {
            return false;
        }
    };

}
