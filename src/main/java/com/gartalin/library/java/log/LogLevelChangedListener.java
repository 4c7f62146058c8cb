/*
 * Callback that LoggerObject calls with the new level after each SetMaximumLevel.
 */
package com.gartalin.library.java.log;

public interface LogLevelChangedListener {
	public void LogLevelChanged(LoggerObject.LOGLEVEL loglevel);
}
