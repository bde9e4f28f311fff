package com.cydedex.library.event;

import app.navigation.EventMessage;

/**
 * Another name of EventMessage, posted through MessageCenter on the same bus.
 */
public class Message2 extends EventMessage {

    public Message2(int what) {
        super(what);
    }

    public Message2(int what, Object obj) {
        super(what, obj);
    }
}
