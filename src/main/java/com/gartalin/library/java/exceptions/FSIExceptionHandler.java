package com.gartalin.library.java.exceptions;

/**
 * FSI Exception Handler Interface
 */
public interface FSIExceptionHandler
{
    /**
     * This is the entry point for any exceptions thrown up the event chain
     * @param cause Exception object.
     */
    public void ExceptionOccured(Throwable cause);
}
