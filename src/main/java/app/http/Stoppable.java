/*
 * Declares a stop operation that reports its outcome as a boolean.
 */
package app.http;

public interface Stoppable
{
    public boolean stop();
}
