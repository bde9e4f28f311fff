package app.http;

/**
 * Callback that additionally receives a response object: onResult runs on the worker, and its
 * result is handed to deliver on the main thread.
 */
public interface RequestCallback<P, R> extends ResponseCallback {
	void deliver(R response);
}
