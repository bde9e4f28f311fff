/*
 * Lets one thread park itself until another thread releases it; mIsPause marks that a thread is
 * waiting on mLock.
 */
package com.cydedex.support.util;

public class ObjectLock
{
    public volatile boolean mIsPause;
    public Object  mLock;

    public ObjectLock() {
        mLock = new Object();
        mIsPause = false;
    }

    public boolean IsLock() {
        return mIsPause;
    }

    /**
     * Blocks until unLock calls notifyAll or the wait is interrupted, and returns at once if
     * mIsPause is already set. The finally block clears the flag however the wait ends.
     */
    public void Lock() {
        if (!mIsPause) {
            synchronized (mLock) {
                try
                {
                    mIsPause = true;
                    mLock.wait();
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    mIsPause = false;
                }
            }
        }
    }

    /**
     * Same as Lock but gives up after aMillis; as with Object.wait, 0 waits with no limit.
     */
    public void Lock(final long aMillis) {
        if (!mIsPause) {
            synchronized (mLock) {
                try
                {
                    mIsPause = true;
                    mLock.wait(aMillis);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    mIsPause = false;
                }
            }
        }
    }

    public void unLock() {
        // Only notifies while a thread is marked as waiting, so an unLock made before Lock is not
        // remembered.
        if (mIsPause) {
            synchronized (mLock) {
                mLock.notifyAll();
                mIsPause = false;
            }
        }
    }
}
