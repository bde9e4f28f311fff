package com.cydedex.net;

/**
 * onCallback receives whatever onRun returned.
 */
public interface AsyncTask extends AbsTask {

	/**
	 * 
	 * @param cookie is return value of {@link #onRun(int, Object)}
	 * */
	public void onCallback(Object cookie);

}
