// Stand-in for the maker's repackaged copy of Apache Commons Lang StringUtils: the real class, unchanged.
package com.melnodor.org.apache.commons.lang3;

/** Apache Commons Lang StringUtils under the maker's package name. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
