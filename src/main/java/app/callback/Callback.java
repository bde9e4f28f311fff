/*
 * Defines a single-method listener that receives values typed by the nested Event marker
 * interface.
 */
package app.callback;

public interface Callback {

    public interface Event{

    }

    void onEvent(Event event);

}
