package com.cydedex.listener;

/**
 * A single callback for all service events, told apart by type.
 */
public interface OnSrvEventListener {
    /**
     *  received service events
     *
     * @param type  event type
     * @param id
     * @param value
     * @param value2
     */
    void onEvent(int type, String id, String value, int value2);

}
