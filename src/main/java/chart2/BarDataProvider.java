/*
 * Interface adding one accessor, getBarData, to the interface it extends.
 */
package chart2;

public interface BarDataProvider extends b_2 {

    Y.a_2 getBarData();

}
