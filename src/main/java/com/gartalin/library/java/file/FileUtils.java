package com.gartalin.library.java.file;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Java abstraction classes for File operational functions
 */

public final class FileUtils
{
    /**
	 * @param theCls to pass.
	 * @return The routine returns the JAR file location of passed in object's class.
	 */
	public static String GetJARFilePath(Class theCls)
    {
        // Decode the URL-encoded code source path
        String rawRV = "";
		try {
			rawRV = URLDecoder.decode(theCls.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
        
        // This gets the absolute dir and normalize it
        File file = new File(rawRV);
        rawRV = file.getAbsolutePath();
        
        // Taking off last '\' from path before returning it.
        rawRV = rawRV.substring(0,rawRV.lastIndexOf(System.getProperty("file.separator")));
        
        // Adding last '\' from path before returning it.
        rawRV += System.getProperty("file.separator");
        
        return rawRV;
    }
}
