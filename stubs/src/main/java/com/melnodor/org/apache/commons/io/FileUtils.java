// Stand-in for the maker's repackaged copy of Apache Commons IO FileUtils: the real class, unchanged.
package com.melnodor.org.apache.commons.io;

/** Apache Commons IO FileUtils under the maker's package name. */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
