/* Stand-in for the MobTech SMSSDK callback base (see SMSSDK). */
package cn.smssdk;

public abstract class EventHandler {
    public abstract void afterEvent(int event, int result, Object data);
}
