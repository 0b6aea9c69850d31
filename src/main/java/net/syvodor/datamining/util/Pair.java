/*
 * Holds two values that together act as a map key, for example a category key or a (true,
 * detected) cell, and compares equal by both components. Ordering compares the first components,
 * then the second, through raw Comparable casts.
 */
package net.syvodor.datamining.util;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.util.Objects;

/**
 * An immutable pair of two values, ordered by its first value, then by its second.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>> {
	public final A fst;
	public final B snd;

	public Pair(A fst, B snd) {
		this.fst = fst;
		this.snd = snd;
	}

	public static <A, B> Pair<A, B> of(A fst, B snd) {
		return new Pair<>(fst, snd);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	public int compareTo(Pair<A, B> o) {
		// Both components must be mutually Comparable, otherwise the cast or compareTo fails at
		// run time.
		return ComparisonChain.start().compare((Comparable) fst, (Comparable) o.fst).compare((Comparable) snd, (Comparable) o.snd).result();
	}

	@Override
	public boolean equals(Object o) {
		// Objects.equals lets null components compare equal. Generic types are not checked, only
		// component values.
		return o instanceof Pair && Objects.equals(fst, ((Pair<?, ?>) o).fst) && Objects.equals(snd, ((Pair<?, ?>) o).snd);
	}

	@Override
	public int hashCode() {
		// Built from the same two components as equals, so equal pairs share a hash.
		return Objects.hash(fst, snd);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).addValue(fst).addValue(snd).toString();
	}
}
