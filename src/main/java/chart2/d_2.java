/*
 * Extends one parent interface without declaring any members of its own.
 */
package chart2;

public interface d_2 extends b_2 {

}
