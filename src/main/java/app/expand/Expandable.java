/*
 * Defines a single check that tells callers whether an implementing object is expanded.
 */
package app.expand;

public interface Expandable {

    boolean isExpanded();

}
