package app.http;

/**
 * Something that can be cancelled.
 */
public interface Cancelable {
	
	boolean cancel();
}
