package com.gartalin.library.java.settings;

import com.gartalin.library.java.datetime.DateTimeObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Long setting whose value sits in an AtomicLong.
 */
public class LongSettingObject extends SettingObject<Long> {

	//--- attributes ------------------------------------------------------------------------------

	// the value of this setting if it is a long value.
	private final AtomicLong value;

	//--- constructors ----------------------------------------------------------------------------

	/** 
	 * Construct the setting object given a name, initial value and date changed
	 * @param name The name of this setting. 
	 * @param initialValue The initial value of this setting
	 * @param dateChanged The last date this setting was changed
	 */
	public LongSettingObject(String name, long initialValue, DateTimeObject dateChanged) {
		super(name, dateChanged);
		value = new AtomicLong(initialValue);       
	}

	//--- getters and setters ---------------------------------------------------------------------

	@Override
	public Long GetValue() { return value.get(); }

	@Override
	public String GetValueAsString() { return String.valueOf(value.get()); }

	@Override
	public boolean IsStringValidValue(String sValue) {	
		// Null is invalid. An empty string is valid and doSetValueFromString stores it as 0L.
		if (sValue == null) {
			return false;
		}
		
		if (sValue.isEmpty()) {
			return true;
		}
			
		// Long.parseLong rejects decimals and values beyond the long range, such as
		// "9223372036854775808".
		try {
			Long.parseLong(sValue);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//--- public and private and protected methods ------------------------------------------------

	@Override
	protected void doSetValue(Long newValue) { value.set(newValue); }

	@Override
	protected void doSetValueFromString(String sValue) {
		// Empty text, which is also what a null input becomes in SetValueFromString, stores 0L.
		if (sValue.isEmpty()) {
			doSetValue(0L);
			return;
		}
		
		try {
			doSetValue(Long.parseLong(sValue));
		} catch (NumberFormatException e) {
			// The NumberFormatException is kept as the cause, and the stored value is left
			// unchanged.
			throw new IllegalArgumentException("New value is not a valid long value " + sValue, e);
		}
	}
}
