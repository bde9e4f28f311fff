/*
 * Holds the decimal text of the number 1002 as a shared string constant.
 */
package app.http;

public abstract class Constants {
    public final static String CODE_STRING = String.valueOf(1002);
}
