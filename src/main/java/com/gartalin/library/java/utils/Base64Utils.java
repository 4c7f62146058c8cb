/*
 * Converts bytes to Base64 text and back using commons-codec; decoding returns null when the codec
 * throws IllegalArgumentException.
 */
package com.gartalin.library.java.utils;

import org.apache.commons.codec.binary.Base64;

public class Base64Utils {

	public static final String Encode(byte[] Input_)
		{
		return Base64.encodeBase64String(Input_);
		}

	public static final byte[] Decode(byte[] Input_)
		{
		// The bytes are first read as text in the platform default charset.
		return (Decode(new String(Input_)));
		}

	public static final byte[] Decode(String Input_)
		{
		try
			{
			return (Base64.decodeBase64(Input_));
			}
		catch(IllegalArgumentException e)
			{
			e.printStackTrace();
			}
		return (null);
		}
	}
