package com.cydedex.listener;

/**
 * cmd ties results and messages to a command. onStateChange reports both the previous and the new
 * state.
 */
public interface OnEngineListener {


    /**
     * 消息回调
     * @param cmd
     * @param msg
     */
    public void onReceiveMsg(int cmd,String msg);

    /**
     * 指令响应
     * @param cmd
     * @param ok
     * @param msg
     */
    public void onCmdResult(int cmd,boolean ok,String msg);

    /**
     * 状态回调
     * @param old
     * @param state
     */
    public void onStateChange(int old,int state);

}
