/*
 * Checks that NGrams yields the length-3 substrings of each string in order and skips strings
 * shorter than 3, such as "ab".
 */
package net.syvodor.datamining;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class NGramsTest {
	@Test
	public void iteratesTheNGramsOfEachLongEnoughString() {
		assertEquals(ImmutableList.of("abc", "bcd", "xyz"),
				ImmutableList.copyOf(new NGrams<String>(3, ImmutableList.of("abcd", "ab", "xyz"))));
	}
}
