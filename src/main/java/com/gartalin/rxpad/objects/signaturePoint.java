/*
 * Holds one point of a signature, with x, y and an isFirst flag.
 */
package com.gartalin.rxpad.objects;

public class signaturePoint {
	public int x;
	public int y;
	public boolean isFirst;
	
	/**
	 * Both coordinates start at -1 and isFirst at false until they are set.
	 */
	public signaturePoint() {
		x = -1;
		y = -1;
		isFirst = false;
	}

}
