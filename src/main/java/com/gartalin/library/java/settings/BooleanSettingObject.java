package com.gartalin.library.java.settings;

import com.gartalin.library.java.datetime.DateTimeObject;
import com.gartalin.library.java.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Boolean setting whose value sits in an AtomicBoolean, so reads and writes from different threads
 * need no lock.
 */
public class BooleanSettingObject extends SettingObject<Boolean> {

	//--- attributes ------------------------------------------------------------------------------

	//  the value of this setting if it is an boolean value
	private final AtomicBoolean value;

	//--- constructors ----------------------------------------------------------------------------

	/**
	 * Construct the setting object given a name, initial value and date changed
	 * @param name The name of this setting.
	 * @param initialValue The initial value of this setting.
	 * @param dateChanged The last date this setting was changed
	 */
	public BooleanSettingObject(String name, boolean initialValue, DateTimeObject dateChanged) {
		super(name, dateChanged);
		value = new AtomicBoolean(initialValue);
	}

	//--- getters and setters ---------------------------------------------------------------------

	@Override
	public Boolean GetValue() { return value.get(); }

	@Override
	public String GetValueAsString() { return String.valueOf(value.get()); }

	@Override
	public boolean IsStringValidValue(String sValue) {
		// Null and anything StringUtils.isStringValid rejects are invalid.
		if (!StringUtils.isStringValid(sValue) ) {
			return false;
		}                  
		
		// Only "true" or "false" are accepted, in any letter case. For example "TRUE" passes, but
		// "yes", "1" and " true" do not.
		return (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("false"));
	}

	//--- public and private and protected methods ------------------------------------------------

	@Override
	protected void doSetValue(Boolean newValue) { value.set(newValue); }

	/**
	 * Boolean.valueOf gives false for any text other than a case-insensitive "true", including "",
	 * so this never throws.
	 */
	@Override
	protected void doSetValueFromString(String sValue) { value.set(Boolean.valueOf(sValue)); }
}
