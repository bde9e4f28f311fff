package app.http;

/**
 * Callback that additionally receives a response object.
 */
public interface RequestCallback extends ResponseCallback {
	void deliver(Object response);
}
