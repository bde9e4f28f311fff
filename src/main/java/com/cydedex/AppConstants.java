package com.cydedex;

/**
 * Public mutable static fields that any code may reassign at runtime.
 */
public abstract class AppConstants {
    public static String emptyValueOne = "";
    public static String emptyValueTwo = "";
    public static String emptyValueThree = "";
}
