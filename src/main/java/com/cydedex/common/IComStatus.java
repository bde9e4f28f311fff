/*
 * Declares five integer status codes, 0 through 4, and a getStatus method through which
 * implementers report one of them.
 */
package com.cydedex.common;

public interface IComStatus {
	public static final int INITIAL = 0;
	public static final int CREATED = 1;
	public static final int STARTED = 2;
	public static final int RUNNING = 3;
	public static final int DESTROYED = 4;
	public int getStatus();
}
