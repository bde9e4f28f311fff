/*
 * Network loss and connection callbacks, left empty so subclasses override only what they need.
 */
package com.cydedex.library.netstatus;

public  class NetChangeObserver {

    public void onNetDisConnect() {
    }

    public void onNetConnected(NetUtils.NetType type) {
    }
}
