/*
 * Declares a handler that resolves a Request into a ChildHandler, which is itself a handler.
 */
package callback;

public interface ResultHandler {

    ChildHandler resolve(Request request);

    interface ChildHandler extends ResultHandler {

    }

    interface Request {

    }
}
