/*
 * Describes one attribute for an ARFF header and writes its values into data lines. type()
 * supplies the header's type text, and format turns a value into a data field. Nominal and string
 * values are quoted only when needed; numeric values are written as toString gives them.
 */
package net.syvodor.datamining.io;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * An attribute of an ARFF file: its name, its type and how its values are written.
 */
public abstract class ArffAttribute {
	/**
	 * Characters that force quoting: whitespace, commas, quotes, backslashes, '%' and braces.
	 */
	private static final CharMatcher SPECIAL = CharMatcher.anyOf(" \t\r\n,'\"\\%{}");

	public final String name;

	protected ArffAttribute(String name) {
		this.name = name;
	}

	public abstract String type();

	public String format(Object value) {
		return quote(value.toString());
	}

	/**
	 * Quotes the string with single quotes where ARFF needs it.
	 */
	public static String quote(String s) {
		// Empty strings and "?" are quoted as well, since left bare they would read as no value or
		// as a missing value. For example, it's becomes 'it\'s'.
		if (!s.isEmpty() && !s.equals("?") && SPECIAL.matchesNoneOf(s)) return s;
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	public static class NominalArffAttribute extends ArffAttribute {
		public final ImmutableList<String> values;

		public NominalArffAttribute(String name, Collection<String> values) {
			super(name);
			this.values = ImmutableList.copyOf(values);
		}

		@Override
		public String type() {
			// Values a and b c give {a,'b c'}.
			return values.stream().map(ArffAttribute::quote).collect(Collectors.joining(",", "{", "}"));
		}
	}

	public static class NumericArffAttribute extends ArffAttribute {
		public NumericArffAttribute(String name) {
			super(name);
		}

		@Override
		public String type() {
			return "numeric";
		}

		@Override
		public String format(Object value) {
			// Not quoted, so the value's toString must already be a valid number.
			return value.toString();
		}
	}

	public static class StringArffAttribute extends ArffAttribute {
		public StringArffAttribute(String name) {
			super(name);
		}

		@Override
		public String type() {
			return "string";
		}
	}
}
