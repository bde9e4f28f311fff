/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.cydedex.data.newdata;

public class SimulateUtil {
}
