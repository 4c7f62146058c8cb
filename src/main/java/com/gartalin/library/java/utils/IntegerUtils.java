/*
 * Converts between int values and their octal or hexadecimal text. Each method builds the
 * converted string and then, if asked, blanks leading zeros and trims them off, always keeping the
 * last character.
 */
package com.gartalin.library.java.utils;

public class IntegerUtils {

    public static String DecToOct(int Input_, boolean StripLeadingZeros_) {
        StringBuilder tIn=new StringBuilder();
        // Negative input gives the 32-bit two's-complement digits, so -1 gives 37777777777.
        tIn.append(Integer.toOctalString(Input_));
        if (StripLeadingZeros_) {
            // Leading zeros are blanked and then trimmed; the last digit stays, so 0 gives "0".
            for (int i = 0; i < tIn.length(); i++) {
                char tC = tIn.charAt(i);
                if (tC == '0' && i < tIn.length() - 1)
                	{
                	tIn.replace(i, i + 1, " ");
                	}
                else
                	{
                	// If we find a char that is NOT 0, stop and return ...
                    break;
                	}
                }
            }
        return tIn.toString().trim();
    	}

    public static String OctToDec(String Input_, boolean StripLeadingZeros_) {
        StringBuilder tIn=new StringBuilder();
        // Throws NumberFormatException on a digit 8 or 9, on an empty string or on null. A leading
        // minus is allowed, so -17 gives -15 and 17 gives 15.
        int tNumber = Integer.parseInt(Input_, 8);
        tIn.append(tNumber);
        if (StripLeadingZeros_) {
            // Blanking keeps the builder's length, so the indices stay valid. A leading '-' is not
            // a zero, so it ends the loop at once.
            for (int i = 0; i < tIn.length(); i++) {
                char tC = tIn.charAt(i);
                if (tC == '0' && i < tIn.length() - 1)
                	{
                    tIn.replace(i, i + 1, " ");
                	}
                else
                	{
                	break;
                	}
               	}
           }

        return tIn.toString().trim();
    }

    /**
     * Works like DecToOct: -1 gives ffffffff, and 0 with stripping gives "0".
     */
    public static String DecToHex(int Input_, boolean StripLeadingZeros_) {
        StringBuilder tIn = new StringBuilder();
        tIn.append(Integer.toHexString(Input_));
        if (StripLeadingZeros_) {
            for (int i = 0; i < tIn.length(); i++) {
                char tC = tIn.charAt(i);
                if (tC == '0' && i < tIn.length() - 1)
                    {
                    tIn.replace(i, i + 1, " ");
                    }
                else
                    {
                    break;
                    }
                }
            }

        return tIn.toString().trim();
    }

    public static String HexToDec(String Input_, boolean StripLeadingZeros_) {
        StringBuilder tIn=new StringBuilder();
        // For example, ff gives 255. The input ffffffff is above the int range and throws
        // NumberFormatException, so DecToHex(-1) does not round-trip through here.
        int tNumber = Integer.parseInt(Input_, 16);
        tIn.append(tNumber);
        if (StripLeadingZeros_) {
            for (int i = 0; i < tIn.length(); i++) {
                char tC = tIn.charAt(i);
                if (tC == '0' && i < tIn.length() - 1)
                    {
                    tIn.replace(i, i + 1, " ");
                    }
                else
                    {
                    break;
                    }
                }
            }

        return tIn.toString().trim();
        }
    }
