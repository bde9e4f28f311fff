/*
 * Abstract State subtype with no members of its own; the other shown state classes extend it.
 */
package app.state;

public abstract class BaseState extends State {}
