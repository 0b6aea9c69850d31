package net.syvodor.datamining;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Ordering;

import java.util.List;

import net.syvodor.datamining.util.Pair;

public class ClassificationResults {
	/**
	 * The score of a document for one category key.
	 */
	public static class ClassificationResult {
		public final Pair<String, String> categoryKey;
		public final double score;

		public ClassificationResult(Pair<String, String> categoryKey, double score) {
			this.categoryKey = categoryKey;
			this.score = score;
		}
	}

	/**
	 * A copy of the results, ordered by their category keys.
	 */
	public static ImmutableList<ClassificationResult> byNameAsc(List<ClassificationResult> results) {
		return Ordering.natural().onResultOf((ClassificationResult r) -> r.categoryKey).immutableSortedCopy(results);
	}
}
