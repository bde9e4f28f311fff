package app.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydedex.support.util.Logger;

import account.LoginManager;

/**
 * Finishes resetAccountData: unbinds the FCM token from the account, then makes sure the user
 * ends up on the start screen.
 */
class TokenCompleteListener implements OnCompleteListener {
    final CydedexReceiver receiver;
    final Context context;

    TokenCompleteListener(CydedexReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void onComplete(Task task) {
        // A failed task, an exception from getResult, or an empty token skips the unbind and
        // navigates right away.
        if (task.isSuccessful()) {
            String fcmToken;
            try {
                fcmToken = (String) task.getResult();
            } catch (Exception e) {
                fcmToken = null;
            }
            if (!TextUtils.isEmpty(fcmToken)) {
                Logger.logDebugTagged("FCMIDService", "FCM tokenC  received");
                String userId = LoginManager.getUserId();
                if (!TextUtils.isEmpty(userId)) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(userId);
                }
                // If the unbind request starts, TokenUploadCallback navigates once it finishes.
                // Otherwise navigation happens right away.
                if (LoginManager.unbindDevice(fcmToken, new TokenUploadCallback(this))) {
                    receiver.tokenUploaded = true;
                }
                if (!receiver.tokenUploaded) {
                    receiver.navigateToStart(context);
                }
                return;
            }
        }
        receiver.navigateToStart(context);
    }
}
