package com.cydedex.net;

/**
 * @see AsyncTask
 * */
public interface AbsTask {

	/**
	 * @param what Task id
	 * @param args arguments of this task
	 * */
	public Object onRun(int what, Object args);
}
