package net.syvodor.datamining.util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of ints, used for sets of chars.
 */
public class HashSetInt {
	private final Set<Integer> values;

	public HashSetInt() {
		values = new LinkedHashSet<>();
	}

	public HashSetInt(int capacity) {
		values = new LinkedHashSet<>(capacity);
	}

	/**
	 * Creates a set that holds each char of the given string.
	 */
	public HashSetInt(String chars) {
		this(chars.length());
		chars.chars().forEach(this::add);
	}

	public void add(int value) {
		values.add(value);
	}

	public boolean contains(int value) {
		return values.contains(value);
	}

	/**
	 * The values as chars in one string, in the order they were added.
	 */
	public String valuesAsString() {
		StringBuilder result = new StringBuilder(values.size());
		values.forEach(v -> result.append((char) v.intValue()));
		return result.toString();
	}

	@Override
	public String toString() {
		return valuesAsString();
	}
}
