/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.cydedex.ui.devset;

public abstract class AbstractDevSetStubTwo {

}
