/*
 * Single-method contract that accepts an Observer to subscribe.
 */
package app.reactive;

public interface ObservableSource {
  void subscribe(Observer observer);
}
