/*
 * Checked exception carrying only a message, with no cause or extra fields.
 */
package com.gartalin.rxpad.objects;

public class SimpleException extends Exception {
    public SimpleException(String detailMessage) {
	super(detailMessage);
    }
}
