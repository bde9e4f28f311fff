/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.cydedex;

public abstract class UnusedStubOne {
	
}
