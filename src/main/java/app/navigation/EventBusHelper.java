package app.navigation;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts an EventMessage to the subscribers of the default EventBus.
 */
public class EventBusHelper {

    public static void post(EventMessage msg) {
        EventBus.getDefault().post(msg);
    }
}
