/*
 * Abstract highlight that exposes an index and a match test against another highlight, and forces
 * subclasses to write toString.
 */
package chart;

public abstract class ChartHighlight {

    public abstract boolean matches(ChartHighlight highlight);

    public abstract int getIndex();

    @Override
    public abstract String toString();
}
