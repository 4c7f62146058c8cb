/*
 * Provides an analytics interface whose constructor and RecordEvent have empty bodies, so creating
 * it and recording an event have no effect. The nested classes hold the fixed strings that callers
 * pass as the category, action and label.
 */
package com.gartalin.rxpad;

import android.content.Context;

public class googleAnalytics
    {
    public googleAnalytics(Context context_)
        {
        // do nothing
        }

    /**
     * The body is empty, so each event is dropped whatever its arguments, including a null value.
     */
    public void RecordEvent(String category, String action, String label, Long value)
        {
        // do nothing
        }

    /**
     * These strings are passed as RecordEvent's first argument; license passes COMMAND.
     */
    public static final class CATEGORIES
        {
        public static final String BACKGROUND   = "Background Service";
        public static final String COMMAND      = "Command";
        public static final String IMMEDIATE    = "Immediate Send";
        public static final String MANUAL       = "Manual Communication";
        public static final String STARTUP      = "Retrieve on Startup";
        }

    public static final class ACTIONS
        {
        public static final String CLEARDATA     = "Cleared Data";
        public static final String BYPASSHIPAA   = "Bypass HIPAA";
        public static final String DEMOMODE      = "Created Demo Database";
        public static final String SENDDATA      = "Send Data";
        public static final String RETRIEVEDATA  = "Retrieve Data";
        public static final String LICENSE       = "License";
        }

    public static final class LABELS
        {
        public static final String PATIENT    = "Patient";
        public static final String SCRIPT     = "Prescription";
        }
    }
