package com.cydedex.library.event;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a Message2 on the default EventBus, where the base activities and fragments receive it.
 */
public class MessageCenter {

    public static void post(Message2 message) {
        EventBus.getDefault().post(message);
    }
}
