package com.cydedex.library.event;

import app.navigation.EventMessage;

/**
 * The older name of EventMessage, posted through EventMsgUtils on the same bus.
 */
public class EventMsg extends EventMessage {

    public EventMsg(int what) {
        super(what);
    }

    public EventMsg(int what, Object obj) {
        super(what, obj);
    }
}
