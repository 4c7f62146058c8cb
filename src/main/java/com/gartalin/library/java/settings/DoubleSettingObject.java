package com.gartalin.library.java.settings;

import com.gartalin.library.java.datetime.DateTimeObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Double setting. The boxed value is held in an AtomicReference because there is no atomic double
 * in java.util.concurrent.atomic.
 */
public class DoubleSettingObject extends SettingObject<Double> {

	//--- attributes ------------------------------------------------------------------------------

	// the value of this setting if it is an double value.
	private final AtomicReference<Double> value;

	//--- constructors ----------------------------------------------------------------------------

	/** 
	 * Construct the setting object given a name, initial value and date changed
	 * @param name - the name of this setting.
	 * @param initialValue - The initial value of this setting.
	 * @param dateChanged The last date this setting was changed
	 */
	public DoubleSettingObject(String name, double initialValue, DateTimeObject dateChanged) {
		super(name, dateChanged);
		this.value = new AtomicReference<Double>(initialValue);        
	}

	//--- getters and setters ---------------------------------------------------------------------

	@Override
	public Double GetValue() { return value.get(); }

	@Override
	public String GetValueAsString() { return String.valueOf(value.get()); }

	@Override
	public boolean IsStringValidValue(String sValue) {
		// Null is invalid. An empty string is valid and doSetValueFromString stores it as 0.0.
		if (sValue == null ) {
			return false;
		}
		if (sValue.isEmpty()) {
			return true;
		}
		
		// Anything Double.parseDouble accepts is valid, so "1e3", "NaN", "Infinity" and text with
		// surrounding whitespace all pass.
		try {
			Double.parseDouble(sValue) ;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//--- public and private and protected methods ------------------------------------------------

	@Override
	protected void doSetValue(Double newValue) { this.value.set(newValue); }

	@Override
	protected void doSetValueFromString(String sValue) {
		 // Empty text, which is also what a null input becomes in SetValueFromString, stores zero
		 // rather than failing.
		 if (sValue.isEmpty()) {
			 doSetValue(0.0);
			 return;
		 }
		 
		 try {
			doSetValue(Double.parseDouble(sValue));
		} catch (NumberFormatException e) {
			// A parse failure reaches callers as IllegalArgumentException, and the stored value is
			// left unchanged.
			throw new IllegalArgumentException("New value is not an integer value " + sValue);
		}
	}
}
