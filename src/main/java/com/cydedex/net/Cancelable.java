/*
 * Contract for cancelling an asynchronous task, reporting a boolean outcome.
 */
package com.cydedex.net;

/**
 * 异步任务取消器
 */
public interface Cancelable {

	public boolean cancel();
}
