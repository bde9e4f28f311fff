package app.navigation;

import org.greenrobot.eventbus.EventBus;

public abstract class NavigationHelper {
	/**
	 * Posts the message on the default EventBus; no screen is opened here.
	 */
	public static void openPlayer(EventMessage data) {
		EventBus.getDefault().post(data);
	}
}
