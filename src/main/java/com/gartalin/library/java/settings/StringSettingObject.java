package com.gartalin.library.java.settings;

import com.gartalin.library.java.datetime.DateTimeObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * String setting. Any non-null text is accepted as-is, with no parsing.
 */
public class StringSettingObject extends SettingObject<String> {

	// the value of this setting
	private final AtomicReference<String> value;

	/**
	 * Construct the setting object given a name, initial value and date changed
	 * @param name Name of this setting.   
	 * @param initialValue The initial value of this setting.
	 * It cannot be null.
	 * @param dateChanged The last date this setting was changed
	 */
	public StringSettingObject(String name, String initialValue, DateTimeObject dateChanged) {
		super(name, dateChanged);
		
		// This check runs after super(), so an invalid name is reported first. Null is excluded
		// because SetValue and SetValueFromString call methods on the old value.
		if (initialValue == null) {
			throw new IllegalArgumentException("Initial value is null");
		}
		
		this.value = new AtomicReference<String>(initialValue);        
	}

	//--- getter / setter -------------------------------------------------------------------------
	
	@Override
	public String GetValue() { return this.value.get();  }

	@Override
	public String GetValueAsString() { return this.value.get();  }

	//--- public and private and protected methods ------------------------------------------------
	
	@Override
	protected void doSetValue(String newValue) {  this.value.set(newValue);  }

	/**
	 * Text is stored unchanged, so "" (including from a null input) is kept as "".
	 */
	@Override
	protected void doSetValueFromString(String sValue) {  this.value.set(sValue);  }

	@Override
	public boolean IsStringValidValue(String sValue) {	
		// Every non-null string is valid, including the empty string.
		if (sValue == null) {
			return false;
		}
		
		return true;
	}
}
