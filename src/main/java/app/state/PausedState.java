/*
 * Abstract BaseState subtype that adds nothing to what BaseState provides.
 */
package app.state;

public abstract class PausedState extends BaseState {}
