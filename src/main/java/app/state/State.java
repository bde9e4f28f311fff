package app.state;

/**
 * Root of the idle, active, paused and stopped states.
 */
public abstract class State {
}
