/*
 * Joins five parent interfaces into one type and declares nothing of its own.
 */
package chart2;

public interface CombinedDataProvider extends f_2, BarDataProvider, c_2, d_2, g_2 {

}
