package app.navigation;

import v4.StateListener;

public abstract class NavigationHelper {
	/**
	 * Hands the message to the shared StateListener; no screen is opened here.
	 */
	public static void openPlayer(EventMessage data) {
		StateListener.getInstance().dispatch(data);
	}
}
