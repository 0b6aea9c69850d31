/*
 * Collects one entry per classified document under its (true, detected) category pair, then turns
 * a snapshot of those entries into a ConfusionMatrixResult. The result derives per-category
 * precision, recall and F-measure, their unweighted averages, and totals of hits and misses from
 * the entry counts. Each count is the size of the list stored under a category pair. Categories
 * are kept sorted, so rows, columns and letter labels all follow the same order.
 */
package net.syvodor.datamining;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.util.SortedSet;
import java.util.TreeSet;

import net.syvodor.datamining.util.Pair;

/**
 * Counts the documents by their true and their detected category.
 */
public class ConfusionMatrix {
	/**
	 * The reject class: documents outside any category, and misses counted as false negatives.
	 */
	public static final String REJECT_CATEGORY = "0";

	/**
	 * Keyed by (true, detected); each value is (filename, confidence). Repeated pairs are all
	 * kept, so the number of documents for a cell is the size of its list.
	 */
	private final ListMultimap<Pair<String, String>, Pair<String, Double>> matrixData = ArrayListMultimap.create();
	/**
	 * Both the true and the detected category go in here, so the matrix is square even when a
	 * category is only ever predicted or only ever true.
	 */
	private final SortedSet<String> categories = new TreeSet<>();

	public void addResult(String trueCategory, String detectedCategory, String filename, double confidence) {
		matrixData.put(Pair.of(trueCategory, detectedCategory), Pair.of(filename, confidence));
		categories.add(trueCategory);
		categories.add(detectedCategory);
	}

	public ImmutableList<String> getCategories() {
		return ImmutableList.copyOf(categories);
	}

	/**
	 * The label of a column: base 26 with a to z as digits.
	 */
	public static String int2str26(int n) {
		String result = "";
		do {
			// Digits are added on the left, least significant first: 0 gives "a", 25 gives "z",
			// and 26 gives "ba", since 26 % 26 is 0 and 26 / 26 is 1.
			result = (char) ('a' + n % 26) + result;
			n /= 26;
		} while (n > 0);
		return result;
	}

	public ConfusionMatrixResult calculateResult(double beta) {
		// Copies the data, so entries added after this call do not change the returned result.
		return new ConfusionMatrixResult(getCategories(), ImmutableListMultimap.copyOf(matrixData), beta);
	}

	public static class ConfusionMatrixResult {
		public final ImmutableList<String> categories;
		public final ImmutableListMultimap<Pair<String, String>, Pair<String, Double>> matrixData;
		public final ImmutableMap<String, Double> precision;
		public final ImmutableMap<String, Double> recall;
		public final ImmutableMap<String, Double> fMeasure;
		public final double avgPrecision;
		public final double avgFMeasure;
		public final double beta;
		public final int instances;
		public final int truePositives;
		public final int falseNegatives;
		public final int falsePositives;
		public final double truePositivesPercent;
		public final double falseNegativesPercent;
		public final double falsePositivesPercent;

		private ConfusionMatrixResult(ImmutableList<String> categories, ImmutableListMultimap<Pair<String, String>, Pair<String, Double>> matrixData, double beta) {
			this.categories = categories;
			this.matrixData = matrixData;
			this.beta = beta;

			ImmutableMap.Builder<String, Double> precision = ImmutableMap.builder();
			ImmutableMap.Builder<String, Double> recall = ImmutableMap.builder();
			ImmutableMap.Builder<String, Double> fMeasure = ImmutableMap.builder();
			int truePositives = 0;
			int falseNegatives = 0;
			double precisionSum = 0;
			double fMeasureSum = 0;
			for (String category : categories) {
				// Hits is the diagonal cell. Detected sums the category's column, and relevant
				// sums its row.
				int hits = count(category, category);
				int detected = 0;
				int relevant = 0;
				for (String other : categories) {
					detected += count(other, category);
					relevant += count(category, other);
				}
				// Counts documents of a real category that were sent to the reject class. The
				// reject row itself is skipped, so its documents are never counted as missed.
				falseNegatives += category.equals(REJECT_CATEGORY) ? 0 : count(category, REJECT_CATEGORY);
				truePositives += hits;

				double p = ratio(hits, detected);
				double r = ratio(hits, relevant);
				// F-beta is (1 + β²)·p·r / (β²·p + r). With β = 1, p = 0.5 and r = 1 this gives 1
				// / 1.5 ≈ 0.667. When p and r are both 0, ratio returns 0.
				double f = ratio((1 + beta * beta) * p * r, beta * beta * p + r);
				precision.put(category, p);
				recall.put(category, r);
				fMeasure.put(category, f);
				precisionSum += p;
				fMeasureSum += f;
			}
			this.precision = precision.build();
			this.recall = recall.build();
			this.fMeasure = fMeasure.build();
			// A plain mean over all categories, including the reject class when it occurs.
			this.avgPrecision = ratio(precisionSum, categories.size());
			this.avgFMeasure = ratio(fMeasureSum, categories.size());

			this.instances = matrixData.size();
			this.truePositives = truePositives;
			this.falseNegatives = falseNegatives;
			// Everything off the diagonal that is not a miss to reject. With 10 instances, 7 hits
			// and 1 miss, this is 2: confusions between categories plus reject documents given a
			// category.
			this.falsePositives = instances - truePositives - falseNegatives;
			this.truePositivesPercent = ratio(100.0 * truePositives, instances);
			this.falseNegativesPercent = ratio(100.0 * falseNegatives, instances);
			this.falsePositivesPercent = ratio(100.0 * falsePositives, instances);
		}

		private int count(String trueCategory, String detectedCategory) {
			return matrixData.get(Pair.of(trueCategory, detectedCategory)).size();
		}

		private static double ratio(double a, double b) {
			// Returns 0 instead of NaN or Infinity when the divisor is 0, for example for an empty
			// category or an empty matrix.
			return b == 0 ? 0 : a / b;
		}

		/**
		 * The matrix as text: a row for each true category, a column for each detected one.
		 */
		public String printMatrix() {
			StringBuilder sb = new StringBuilder();
			for (int x = 0; x < categories.size(); ++x)
				sb.append(String.format("%6s", int2str26(x)));
			sb.append("   <-- classified as\n");
			for (int y = 0; y < categories.size(); ++y) {
				for (String detected : categories)
					sb.append(String.format("%6d", count(categories.get(y), detected)));
				sb.append(" | ").append(int2str26(y)).append(" = ").append(categories.get(y)).append('\n');
			}
			return sb.toString();
		}
	}
}
