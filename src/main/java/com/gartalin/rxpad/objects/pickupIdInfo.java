/*
 * Declares an empty public class with no fields or methods.
 */
package com.gartalin.rxpad.objects;

public class pickupIdInfo {
}
