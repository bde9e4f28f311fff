/*
 * Ignores the group-creation result code and always ends the add flow through finishWithCvrNotice
 * with the held device list.
 */
package devadd;

import app.api.MomentCallbacks;

class AddFinishCallback implements MomentCallbacks.ResultListener {

    final GroupCheckCallback callback;

    AddFinishCallback(GroupCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(int result) {
        callback.fragment.finishWithCvrNotice(callback.devices);
    }
}
