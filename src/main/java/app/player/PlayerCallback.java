package app.player;

import android.os.Message;

/**
 * What the player's views ask of the screen that hosts the player: an action by code
 * (onEvent) or a code with a message (onMessageEvent). The views and the screens use many names
 * for these two calls; every name here ends in the one that the host implements.
 * <p>
 * A name called by a view goes to onEvent/onMessageEvent. Unless the host implements those
 * itself, they call the host-side name that the host's class overrides.
 */
public interface PlayerCallback {

    default void onEvent(int event) {
        switch (Route.overridden(getClass(), false)) {
            case "onMessageCode": onMessageCode(event); break;
            case "onActionCode": onActionCode(event); break;
            case "onPlayCode": onPlayCode(event); break;
            case "onItemType": onItemType(event); break;
            case "onPlayerEventId": onPlayerEventId(event); break;
            case "onMessage": onMessage(event); break;
            case "onPlayMessageId": onPlayMessageId(event); break;
            case "onItemSelected": onItemSelected(event); break;
            default: break;
        }
    }

    default void onMessageEvent(int event, Message msg) {
        switch (Route.overridden(getClass(), true)) {
            case "onAction": onAction(event, msg); break;
            case "onMessage": onMessage(event, msg); break;
            case "onItem": onItem(event, msg); break;
            case "onPlayerEvent": onPlayerEvent(event, msg); break;
            case "onPlayerMessage": onPlayerMessage(event, msg); break;
            case "onPlayMessage": onPlayMessage(event, msg); break;
            default: break;
        }
    }

    // names the hosts implement
    default void onMessageCode(int event) { onEvent(event); }
    default void onActionCode(int event) { onEvent(event); }
    default void onPlayCode(int event) { onEvent(event); }
    default void onItemType(int event) { onEvent(event); }
    default void onPlayerEventId(int event) { onEvent(event); }
    default void onMessage(int event) { onEvent(event); }
    default void onPlayMessageId(int event) { onEvent(event); }
    default void onItemSelected(int event) { onEvent(event); }
    default void onAction(int event, Message msg) { onMessageEvent(event, msg); }
    default void onMessage(int event, Message msg) { onMessageEvent(event, msg); }
    default void onItem(int event, Message msg) { onMessageEvent(event, msg); }
    default void onPlayerEvent(int event, Message msg) { onMessageEvent(event, msg); }
    default void onPlayerMessage(int event, Message msg) { onMessageEvent(event, msg); }
    default void onPlayMessage(int event, Message msg) { onMessageEvent(event, msg); }

    // names the views call
    default void sendCommand(int event) { onEvent(event); }
    default void performAction(int event) { onEvent(event); }
    default void requestAction(int event) { onEvent(event); }
    default void onPlayAction(int event) { onEvent(event); }
    default void onControlAction(int event) { onEvent(event); }
    default void dispatchAction(int event) { onEvent(event); }
    default void hideItems(int event) { onEvent(event); }
    default void onAction(int event) { onEvent(event); }
    default void sendMessage(int event, Message msg) { onMessageEvent(event, msg); }
    default void sendPlayMessage(int event, Message msg) { onMessageEvent(event, msg); }
    default void onMessageAction(int event, Message msg) { onMessageEvent(event, msg); }
    default void onActionMessage(int event, Message msg) { onMessageEvent(event, msg); }

    /** Finds, once per class, which host-side name the class overrides. */
    final class Route {
        private static final String[] CODE = {"onMessageCode", "onActionCode", "onPlayCode", "onItemType",
                "onPlayerEventId", "onMessage", "onPlayMessageId", "onItemSelected"};
        private static final String[] MESSAGE = {"onAction", "onMessage", "onItem", "onPlayerEvent",
                "onPlayerMessage", "onPlayMessage"};
        private static final java.util.Map<String, String> found = new java.util.concurrent.ConcurrentHashMap<>();

        static String overridden(Class<?> cls, boolean withMessage) {
            String key = cls.getName() + withMessage;
            String name = found.get(key);
            if (name == null) {
                name = "";
                for (String n : withMessage ? MESSAGE : CODE) {
                    try {
                        java.lang.reflect.Method m = withMessage ? cls.getMethod(n, int.class, Message.class) : cls.getMethod(n, int.class);
                        if (m.getDeclaringClass() != PlayerCallback.class) {
                            name = n;
                            break;
                        }
                    } catch (NoSuchMethodException ignored) {
                    }
                }
                found.put(key, name);
            }
            return name;
        }

        private Route() {
        }
    }
}
