package callbacks;

/**
 * Common callback.
 * */
public interface Callback {
	/**
	 * Notification callback.
	 */
	public abstract void run();
}
