package app.http;

/**
 * Callback that receives a result code and an argument.
 */
public interface ResponseCallback {
	Object onResult(int what, Object arg);
}
