package net.syvodor.datamining;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.syvodor.datamining.ClassificationResults.ClassificationResult;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;

/**
 * The scores of one document per category: the best score of the category's centroids.
 */
public class AggregatedClassificationResults {
	public final WordVector wv;

	/**
	 * Each category's best score, keyed (category, ""), best first.
	 */
	public final ImmutableList<ClassificationResult> rawScores;

	/**
	 * The raw scores divided by their sum, best first.
	 */
	public final ImmutableList<ClassificationResult> processedScores;

	public final ClassificationResult bestResult;

	/**
	 * The processed best score less the second best, taken as 0 where there is only one category.
	 */
	public final double confidence;

	public AggregatedClassificationResults(WordVector wv, List<ClassificationResult> results) {
		this.wv = wv;
		// A TreeMap puts categories in key order, and the stable sorts below keep that order among
		// equal scores, so where all scores tie the first key is best.
		Map<String, Double> best = new TreeMap<>();
		for (ClassificationResult result : results)
			best.merge(result.categoryKey.fst, result.score, Math::max);

		double sum = best.values().stream().mapToDouble(Double::doubleValue).sum();
		List<ClassificationResult> raw = new ArrayList<>();
		List<ClassificationResult> processed = new ArrayList<>();
		for (Map.Entry<String, Double> e : best.entrySet()) {
			raw.add(new ClassificationResult(Pair.of(e.getKey(), ""), e.getValue()));
			// Where the scores sum to 0 they are kept as they are, to avoid dividing by zero.
			processed.add(new ClassificationResult(Pair.of(e.getKey(), ""), sum == 0 ? e.getValue() : e.getValue() / sum));
		}
		Comparator<ClassificationResult> bestFirst = Comparator.comparingDouble(r -> -r.score);
		raw.sort(bestFirst);
		processed.sort(bestFirst);
		this.rawScores = ImmutableList.copyOf(raw);
		this.processedScores = ImmutableList.copyOf(processed);
		// Throws on an empty results list, so at least one score is needed.
		this.bestResult = processedScores.get(0);
		// Example: scores 0, 0.75 and 0.25 sum to 1, so the confidence is 0.75 - 0.25 = 0.5.
		this.confidence = bestResult.score - (processedScores.size() > 1 ? processedScores.get(1).score : 0);
	}
}
