/*
 * Singleton that forwards a numbered request and an id to DeviceApi.operatePublicDevice. It wraps
 * the caller's IntListener so the status callback also reports which request it answers.
 */
package account;

import app.api.DeviceApi;
import app.api.MomentCallbacks;

import java.util.HashSet;
import java.util.Set;

public class RequestManager extends MomentCallbacks{
	private static RequestManager instance;
	private Set listeners = new HashSet<IntListener>();

	public interface IntListener {
		void onStatus(int id, int status);
	}

	public static RequestManager getInstance() {
		if (instance == null) {
			synchronized (RequestManager.class) {
				if (instance == null) {
					instance = new RequestManager();
				}
			}
		}
		return instance;
	}

	public boolean request(int reqId, String id, IntListener listener) {
		// The boolean comes directly from DeviceApi; the request id is captured so one listener
		// can tell apart several request types.
		return DeviceApi.operatePublicDevice(reqId, id, new ListenerAdapter(reqId, listener));
	}

	private class ListenerAdapter implements DeviceApi.IntResultCallback {
		private int type;
		private IntListener listener;

		public ListenerAdapter(int reqId, IntListener listener) {
			this.type = reqId;
			this.listener = listener;
		}

		@Override
		public void onResult(int status) {
			// reqId is returned as the id argument alongside the status.
			listener.onStatus(type, status);
		}
	}
}
