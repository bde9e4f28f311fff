/*
 * Abstract BaseState subtype that declares no fields, constructors or methods.
 */
package app.state;

public abstract class StoppedState extends BaseState {}
