/* Stand-in for the MobTech SMSSDK exception reported when the user stops a request (see SMSSDK). */
package cn.smssdk;

public class UserInterruptException extends RuntimeException {
    public UserInterruptException() {
        super("user interrupted");
    }
}
