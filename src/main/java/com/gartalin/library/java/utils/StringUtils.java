/*
 * Static string helpers: title-casing words, checking for a non-empty string, and formatting a
 * phone number by its length. FriendlyPhone calls isStringValid first, and it returns its input
 * unchanged whenever it does not recognise the length.
 */
package com.gartalin.library.java.utils;

public final class StringUtils
    {
    public static final String toTitleCase(String Input_)
        {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;

        // A null Input_ throws NullPointerException here.
        char[] tArray = Input_.toCharArray();
        for (char c : tArray)
            {
            if (Character.isSpaceChar(c))
            	{
                nextTitleCase = true;
            	}
            else if (Character.isLetter(c))
                {
                if (nextTitleCase)
                    {
                    c = Character.toUpperCase(c);
                    nextTitleCase = false;
                    }
                else if(!nextTitleCase)
                    {
                    c = Character.toLowerCase(c);
                    }
                }
            else
                {
                // Any char that is neither a letter nor a space also starts a new word, so
                // o'neil-smith becomes O'Neil-Smith and 3rd becomes 3Rd.
                nextTitleCase = true;
                }

            titleCase.append(c);
            }

        return titleCase.toString();
    	}

    public static boolean isStringValid(String Input_)
        {
        boolean mRetval=true;

        // A whitespace-only string still counts as valid; only null and empty fail.
        if(Input_==null || Input_.length()<=0)
            {
            mRetval = false;
            }

        return(mRetval);

        }

    public static String FriendlyPhone(String Input_)
        {
        if (!isStringValid(Input_))
            {
            return Input_;
            }

        StringBuilder tSB = new StringBuilder();

        int tLen = Input_.length();

        // Characters are not checked for digits; each branch only slices by position.
        if (tLen >= 11) // 11 digit
        	{
            tSB.append(Input_.charAt(0));
            tSB.append("(" + Input_.substring(1, 4) + ") ");
            tSB.append(Input_.substring(4, 7) + "-" + Input_.substring(7, 11));
            // Characters past the eleventh form the extension, e.g. 155512345679 gives 1(555)
            // 123-4567 x 9. With exactly eleven there is no extension.
            if (tLen > 11) tSB.append(" x " + Input_.substring(11));
        	}
        else if (tLen == 10) // 10 digit
        	{
            // For example, 5551234567 gives (555) 123-4567.
            tSB.append("(" + Input_.substring(0, 3) + ") ");
            tSB.append(Input_.substring(3, 6) + "-" + Input_.substring(6, 10));
        	}
        else if (tLen == 7) // 7 digit
        	{
            // For example, 5551234 gives 555-1234.
            tSB.append(Input_.substring(0, 3) + "-" + Input_.substring(3, 7));
        	}
        else // no match
        	{
            // Lengths 1 to 6, 8 and 9 come back unchanged.
            return (Input_);
        	}

        return (tSB.toString());
    	}

    }
