package org.apache.path.util;

import java.io.File;

/**
 * Offers utility functions to perform various operations on filenames.
 */
public class FilenameUtils {
	/**
	 * The extension separator character.
	 */
    public static final String EXTENSION_SEPARATOR_STR = Character.toString('.');

	private static char separator;
	
	private static final char SYSTEM_SEPARATOR = File.separatorChar;

	public static int indexOfLastSeparator(String fileName) {
        if(fileName == null) {
            return -1;
        }
        // Both '/' and '\\' count as separators on every platform; for example "a/b\\c" gives 3.
        // Returns -1 when neither occurs.
        return Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    }

    static {
        if (isSystemWindows()) {
        	separator = '/';
        } else {
        	separator = '\\';
        }
    }
    
    static boolean isSystemWindows() {
        return SYSTEM_SEPARATOR == '\\';
    }

	/**
	 * Returns -1 when there is no dot, or when the last dot sits before the last separator (for
	 * example "dir.x/file"), so a dot in a directory name is never taken as an extension.
	 */
	public static int indexOfExtension(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int extensionPos = fileName.lastIndexOf('.');
        int lastSeparator = indexOfLastSeparator(fileName);
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

	/**
	 * Returns the text after the last extension dot, or an empty string if there is none.
	 */
	public static String getExtension(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            int index = indexOfExtension(fileName);
            // An empty string means no extension; null is returned only for null input.
            return index == -1 ? "" : fileName.substring(index + 1);
        }
    }

}
