package net.syvodor.datamining.util;

import com.google.common.collect.ImmutableList;

public class Collections2 {
	/**
	 * The first n elements of the list, or all of them where it has fewer.
	 */
	public static <T> ImmutableList<T> take(ImmutableList<T> list, int n) {
		return list.subList(0, Math.min(n, list.size()));
	}
}
