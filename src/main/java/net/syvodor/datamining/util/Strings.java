/*
 * True for null or for "", while a whitespace-only string counts as non-empty.
 */
package net.syvodor.datamining.util;

public class Strings {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
