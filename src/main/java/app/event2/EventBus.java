package app.event2;

/**
 * 事件中心
 */
public interface EventBus {
    /**
     * 订阅Event事件
     * 
     * @param msgType 消息类型
     * @param listener 需要传递的listener
     */
    public void subscribe( Class msgType, MessageListener listener );
}
