/*
 * Posts an EventMsg on the EventBus default bus to its subscribers.
 */
package com.cydedex.library.event;

import org.greenrobot.eventbus.EventBus;

public class EventMsgUtils {
    public static void postEventMsg(EventMsg eventMsg) {
        EventBus.getDefault().post(eventMsg);
    }
}
