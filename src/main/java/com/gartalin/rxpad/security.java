/*
 * Declares an empty security class with no fields or methods.
 */
package com.gartalin.rxpad;

public class security {}
