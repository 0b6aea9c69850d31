package net.syvodor.datamining;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Takes a collection of strings and provides iterators over its n-grams.
 *
 * @param <T> the used string type
 */
public class NGrams<T extends CharSequence> implements Iterable<T> {
	/**
	 * An iterator for retrieving all the n-grams from a string collection.
	 */
	private class NGramIterator implements Iterator<T> {
		/**
		 * Iterator over the strings still to be n-grammed; current is the string being cut, pos
		 * the start of the next n-gram.
		 */
		private Iterator<T> iter;
		private T current;
		private int pos = 0;
		private boolean hasNext = false;

		private NGramIterator() {
			iter = strings.iterator();
			// Skips ahead so hasNext() is already right before the first call; an empty collection
			// or strings all shorter than n yield no n-grams.
			advanceToNextString();
		}

		/**
		 * Advances to the next string that has at least n characters left for
		 * n-gramming.
		 */
		private void advanceToNextString() {
			hasNext = false;
			pos = 0;

			while (iter.hasNext()) {
				current = iter.next();
				if (currentHasNext()) {
					hasNext = true;
					break;
				}
			}
		}

		private boolean currentHasNext() {
			// A string of length L gives L - n + 1 n-grams, e.g. "abcd" with n = 2 gives "ab",
			// "bc", "cd".
			return current.length() - pos >= n;
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public T next() {
			if (!hasNext) throw new NoSuchElementException("No more n-grams.");
			@SuppressWarnings("unchecked")
			T result = (T) current.subSequence(pos, pos + n);
			pos += 1;
			// Moving on as soon as the current string is used up keeps hasNext a plain flag.
			if (!currentHasNext()) advanceToNextString();
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("N-Gram iterators are immutable.");
		}
	}

	private final Collection<T> strings;
	private final int n;

	/**
	 * Creates a new instance from the given string.
	 *
	 * @param n      the number of signs to bundle in one n-gram
	 * @param string the string to take the n-grams from
	 */
	public NGrams(int n, T string) {
		this(n, Collections.singleton(string));
	}

	public NGrams(int n, Collection<T> strings) {
		// n must be at least 1.
		if (n < 1) throw new IllegalArgumentException("n < 1: " + n);
		this.n = n;
		// The collection is held as given; each iterator() call walks it again from the start.
		this.strings = strings;
	}

	@Override
	public Iterator<T> iterator() {
		return new NGramIterator();
	}
}
