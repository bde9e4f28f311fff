/*
 * Runs queued AbsTask jobs one at a time on this single background thread and returns a TaskHandle
 * for each. addLast and addFirst wrap a job in RunTaskImpl, push it to the tail or head of a
 * shared blocking deque and start the thread on the first add. run() takes jobs and calls onRun,
 * and for an AsyncTask posts the result through the wrapper's Handler so onCallback runs on the
 * thread that added it. Stop drops queued jobs and interrupts the blocked take.
 */
package com.cydedex.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * 任务执行器
 */
@SuppressLint("HandlerLeak")
public class WorkThread	extends Thread {

    protected boolean isRunning = false;
    /**
     * Thread.start throws IllegalThreadStateException if called twice, so addTask flips this under
     * synchronized(this) and only the first add starts the thread.
     */
    protected boolean haveStarted = false;
    /**
     * Unbounded and thread-safe, so adders never block, while the worker blocks in take when it is
     * empty.
     */
    final LinkedBlockingDeque<RunTaskImpl> rquestQueue = new LinkedBlockingDeque<RunTaskImpl>();

    /**
     * 将任务插入队尾, 在线程中将按先进先出原则依次执行,并返回任务句柄 {@link TaskHandle}
     * @param token 任务令牌
     * @param cookie 任务持有参数
     * @param aTask 任务实例, 若任务实现了 {@link AsyncTask}接口, 则{@link AsyncTask#onCallback(Object)}在添加任务的线程中回调.
     * @return 任务句柄
     */
    public TaskHandle addLast(int token, Object cookie, AbsTask aTask) {
        return addTask(token, cookie, aTask, true);
    }

    /**
     * 将任务插入队首，在线程中将优先执行
     *
     * @param token 任务令牌
     * @param cookie 任务持有参数
     * @param aTask 任务实例, 若任务实现了 {@link AsyncTask}接口, 则{@link AsyncTask#onCallback(Object)}在添加任务的线程中回调.
     * @return 任务句柄
     */
    public TaskHandle addFirst(int token, Object cookie, AbsTask aTask) {
        return addTask(token, cookie, aTask, false);
    }

    /**
     * 获取线程中任务个数
     * @return 任务个数
     */
    public int taskCount() {
        return rquestQueue.size();
    }

    /**
     * 线程是否在运行
     *
     * @return true = 正在运行.
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * 取消线程中未执行的任务
     */
    public void clearTask() {
        // Dropped tasks keep STATUS_PENDING, since clearing the queue does not touch their status.
        rquestQueue.clear();
    }

    /**
     * 停止任务, 清空未开始执行的任务,
     *
     */
    public void Stop() {
        // Clearing first stops take from handing out a leftover task, and interrupt wakes a
        // blocked take with InterruptedException, which ends run. A finished thread cannot be
        // started again and haveStarted stays true, so tasks added afterwards stay queued without
        // running.
        clearTask();
        interrupt();
        isRunning = false;
    }

    @Override
    public void run() {
        try {
            // 循环执行队列中的任务
            Object result;
            isRunning = true;
            do {
                RunTaskImpl task = rquestQueue.take();
                if (isRunning && task != null) {
                    result = null;
                    try {
                        // RunTaskImpl.run catches exceptions from onRun and returns null, so a
                        // failing task still reaches callback with a null result.
                        result = task.run();
                    } finally {
                        if (isRunning) {
                            task.callback(result);
                        }
                    }
                }

                // Checked after every task, so Stop or an interrupt during a long task ends the
                // loop before the next take.
                if (!isRunning || Thread.currentThread().isInterrupted()) {
                    break;
                }
            } while (true);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isRunning = false;
        }
    }

    /**
     * 添加任务
     *
     * @param token 任务令牌
     * @param cookie 任务相关参数
     * @param aTask 任务
     * @param put_last 是否增加到队尾
     * @return 任务句柄
     */
    protected TaskHandle addTask(int token, Object cookie, AbsTask aTask, boolean put_last) {
        RunTaskImpl realTask = null;
        // A null task adds nothing, does not start the thread and returns a null handle.
        if (aTask != null) {
            // RunTaskImpl is a Handler built with no Looper argument, so it binds to the calling
            // thread's Looper; tasks must be added from a thread that has one, and callbacks come
            // back there.
            realTask = new RunTaskImpl(token, cookie, aTask);
            if (put_last) {
                rquestQueue.addLast(realTask);
            } else {
                rquestQueue.addFirst(realTask);
            }

            synchronized (this) {
                if (!haveStarted) {
                    haveStarted = true;
                    start();
                }
            }
        }
        return realTask;
    }

    /**
     * 可异步任务的执行器 实现了普通任务与异步任务的兼容
     */
    class RunTaskImpl extends Handler implements TaskHandle {

        public final static int HANDLER_CALLBACK_MSG = 0x0010; // handler 回调消息

        /**
         * Volatile because the worker, the Handler's thread and any thread calling cancel all read
         * and write it.
         */
        volatile int status = 0;
        final int token;
        final Object cookie;
        final AbsTask absTask;

        public RunTaskImpl(int token, Object cookie, AbsTask aTask) {
            this.token = token;
            this.cookie = cookie;
            this.absTask = aTask;
        }

        /**
         * 执行任务
         * @return 任务结果, {@link AsyncTask#onCallback(Object)}依据此结果值执行回调
         */
        public Object run() {
            Object result = null;
            boolean started = false;
            // Only a pending task moves to running under the lock, so a task canceled while queued
            // is not run and yields null.
            synchronized (this) {
                if (status == TaskHandle.STATUS_PENDING) {
                    status = TaskHandle.STATUS_RUNNING;
                    started = true;
                }
            }
            if (started) {
                try {
                    result = absTask.onRun(token, cookie);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * 通过{@link Handler}切换到创建任务的线程执行 {@link AsyncTask#onCallback(Object)}
         *
         * @param result 任务结果
         */
        public void callback(Object result) {
            // Skips delivery when cancel set STATUS_CANCELED during onRun; a task that is not an
            // AsyncTask finishes at once.
            if (status == TaskHandle.STATUS_RUNNING) {
                if (absTask instanceof AsyncTask) {
                    status = TaskHandle.STATUS_CALLBACK;
                    Message msg = this.obtainMessage(HANDLER_CALLBACK_MSG);
                    msg.obj = result;
                    this.sendMessage(msg);
                } else {
                    status = TaskHandle.STATUS_FINISHED;
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CALLBACK_MSG: {
                    // Rechecked on the Handler's thread, so a successful cancel between
                    // sendMessage and delivery suppresses onCallback.
                    if (status == TaskHandle.STATUS_CALLBACK) {
                        AsyncTask asyncTask = (AsyncTask) absTask;
                        if (asyncTask != null) {
                            asyncTask.onCallback(msg.obj);
                        }
                        status = TaskHandle.STATUS_FINISHED;
                    }
                }
                break;

            }
        }

        @Override
        public boolean cancel() {

            boolean result = false;
            // Only live states can be canceled. A task that is not Cancelable is canceled unless
            // its callback is already posted: while pending it is removed and never runs; while
            // running, onRun finishes but no callback follows.
            if (status >= 0) {
                try {
                    if (absTask instanceof Cancelable) {
                        result = ((Cancelable) absTask).cancel();
                    } else {
                        result = status != TaskHandle.STATUS_CALLBACK;
                    }

                    if (!result) {
                        return result;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result) {
                        synchronized (this) {
                            status = TaskHandle.STATUS_CANCELED;
                        }
                        if (rquestQueue.contains(this)) {
                            rquestQueue.remove(this);
                        }
                    }
                }
            }
            return result;
        }

        public int status() {
            return status;
        }

    }


}
