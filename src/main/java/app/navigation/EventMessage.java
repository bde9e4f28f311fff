package app.navigation;

/**
 * Event posted on the default EventBus (org.greenrobot) and handed by the base activities and
 * fragments to their onEventComming hook. what tells the event apart; arg1, obj and extra carry its
 * values.
 */
public class EventMessage {

    public int what;

    public int arg1;

    public Object obj;

    public Object extra;

    public EventMessage() {
    }

    public EventMessage(int what) {
        this.what = what;
    }

    public EventMessage(int what, Object obj) {
        this.what = what;
        this.obj = obj;
    }

    public EventMessage(int what, Object obj, Object extra) {
        this.what = what;
        this.obj = obj;
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "EventMessage{what=" + what + ", arg1=" + arg1 + ", obj=" + obj + ", extra=" + extra + "}";
    }
}
