package app.navigation;

/**
 * Event posted on the default EventBus (org.greenrobot) and handed by the base activities and
 * fragments to their onEventComming hook. what tells the event apart; arg1, obj and obj2 carry its
 * values.
 */
public class EventMessage {

    public int what;

    public int arg1;

    public Object obj;

    public Object obj2;

    public EventMessage() {
    }

    public EventMessage(int what) {
        this.what = what;
    }

    public EventMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

    public EventMessage(int what, Object obj, Object obj2) {
        this.what = what;
        this.obj = obj;
        this.obj2 = obj2;
    }

    @Override
    public String toString() {
        return "EventMessage{what=" + what + ", arg1=" + arg1 + ", obj=" + obj + ", obj2=" + obj2 + "}";
    }
}
