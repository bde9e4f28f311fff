/*
 * Single-method contract that receives a TypeRegistry to dispatch against.
 */
package app.event;

public interface Dispatcher {
    public void dispatch(TypeRegistry registry);
}
