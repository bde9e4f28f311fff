/*
 * Single-method listener that receives a Message2 event delivered to it.
 */
package app.event2;

import com.cydedex.library.event.Message2;

public interface MessageListener {
    public void onMessage(Message2 event);
}
