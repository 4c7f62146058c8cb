package com.gartalin.library.java.exceptions;

import com.gartalin.library.java.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base Java FSI exception object
 */
public class FSIException extends Exception
{
    private static final long serialVersionUID = 2368436641066465211L;

    // Members
    private final String title;

    /**
     * Default Constructor
     * @param title title header for the exception
     * @param message message body for the exception
     * @param cause the cause exception for this exception
     */
    public FSIException(String title, String message, Throwable cause)
    {
        super(message, cause);
        this.title = title;
    }

    /**
     * Returns the title of the exception
     * @return title text
     */
    public String GetTitle()
    {
        return title;
    }

    @Override
    public String toString()
    {
        StringBuilder returnVal = new StringBuilder();

        returnVal.append("FSI Exception\n");

        if(StringUtils.isStringValid(title))
        {
            returnVal.append(" Title: " + title + "\n");
        }

        if(StringUtils.isStringValid(this.getMessage()))
        {
            returnVal.append(" Message:\n");
            returnVal.append("   " + this.getMessage() + "\n");
        }

        returnVal.append(" Stack Trace:\n");

        for(StackTraceElement element : this.getStackTrace())
        {
            returnVal.append("   " + element.toString() + "\n");
        }

        if(this.getCause() != null)
        {
            returnVal.append(" Cause Message:\n");
            returnVal.append("   " + this.getCause().getMessage() + "\n");

            returnVal.append(" Cause Stack Trace:\n");

            StringWriter writer = new StringWriter();
            PrintWriter printer = new PrintWriter(writer);
            getCause().printStackTrace(printer);

            returnVal.append(writer.toString().trim());
        }

        return returnVal.toString().trim();
    }
}
