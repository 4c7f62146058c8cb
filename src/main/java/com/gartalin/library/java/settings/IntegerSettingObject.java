package com.gartalin.library.java.settings;

import com.gartalin.library.java.datetime.DateTimeObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Integer setting whose value sits in an AtomicInteger.
 */
public class IntegerSettingObject extends SettingObject<Integer> {

	//--- attributes ------------------------------------------------------------------------------

	// the value of this setting if it is an integer value.
	private final AtomicInteger value;

	//--- constructors ----------------------------------------------------------------------------

	/** 
	 * Construct the setting object given a name, initial value and date changed
	 * @param name - the name of this setting.
	 * @param initialValue - The initial value of this setting.
	 * @param dateChanged The last date this setting was changed
	 */
	public IntegerSettingObject(String name, int initialValue, DateTimeObject dateChanged) {
		super(name, dateChanged);
		 this.value = new AtomicInteger(initialValue);  
	}

	//--- getters and setters ---------------------------------------------------------------------

	@Override
	public Integer GetValue() { return this.value.get(); }

	@Override
	public String GetValueAsString() { return String.valueOf(this.value.get()); }

	@Override
	public boolean IsStringValidValue(String sValue) {	
		if (sValue == null) return false;
		// Null is rejected, while an empty string is accepted and later stored as 0.
		if (sValue.isEmpty()) return true;
		
		// Integer.parseInt rejects decimals and anything outside the int range. For example "1.0"
		// and "2147483648" are invalid, while "+7" and "-7" are valid.
		try {
			Integer.parseInt(sValue) ;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//--- public and private and protected methods ------------------------------------------------

	@Override
	protected void doSetValue(Integer newValue) { value.set(newValue); }

	@Override
	protected void doSetValueFromString(String sValue) {
		// Empty text, which is also what a null input becomes in SetValueFromString, stores 0
		// instead of throwing.
		if (sValue.isEmpty()) {
			 doSetValue(0);
			 return;
		}
		
		try {
			doSetValue(Integer.parseInt(sValue));
		} catch (NumberFormatException e) {
			// Unparseable or out-of-range text reaches callers as IllegalArgumentException, and
			// the value is left unchanged.
			throw new IllegalArgumentException("New value is not an integer value " + sValue);
		}                                                                                          
	}
}
