/*
 * Abstract BaseState subtype that declares no members; subclasses supply any behaviour.
 */
package app.state;

public abstract class ActiveState extends BaseState {}
