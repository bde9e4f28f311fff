/*
 * Abstract subtype of BaseState with no added fields or methods.
 */
package app.state;

public abstract class IdleState extends BaseState {}
