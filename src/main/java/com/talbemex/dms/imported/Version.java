/*
 * Holds the version string as a compile-time constant for other code to read.
 */
package com.talbemex.dms.imported;

public class Version
{
	public final static String VERSION_STRING = "2.8";
}
