/*
 * Stand-in of the native device SDK "libcore" (ClientMsgCore, not served by any registry): the
 * call channel used while the message engine runs. The stand-in has one device model, so it
 * hands each call on to ClientCore.
 */
package com.libcore;

public class ClientMsgCore {

    public static int CreateDeviceHandle(String deviceId, int channel, ChannelObserver observer, int playType, int decType) {
        return ClientCore.CreateDeviceHandle(deviceId, channel, observer, playType, decType);
    }

    public static void DestroyHandle(int handle) {
        ClientCore.DestroyHandle(handle);
    }

    public static void AnswerCall(int handle) {
        ClientCore.AnswerCall(handle);
    }

    public static void RefuseCall(int handle) {
        ClientCore.RefuseCall(handle);
    }

    public static void HangUp(int handle) {
        ClientCore.HangUp(handle);
    }

    public static void PlayVoice(int handle, String voiceId) {
        ClientCore.PlayVoice(handle, voiceId);
    }
}
