package com.gartalin.library.java.crypto;

/**
 * Thrown when a crypto operation fails.
 */
public final class CryptoFailedException extends Exception
{
    private static final long serialVersionUID = -7022596709827867721L;

    /**
     * Default Constructor
     * @param title title header for the exception
     * @param cause the cause exception for this exception
     */
    public CryptoFailedException(String title, Throwable cause)
    {
        super(title, cause);
    }

}
