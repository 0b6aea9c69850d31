/*
 * Feeds ResultWriter six documents with fixed centroid scores, then checks its ARFF, CSV and HTML
 * output and the figures of its confusion matrix.
 */
package net.syvodor.datamining.kmeans;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ClassificationResults.ClassificationResult;
import net.syvodor.datamining.ConfusionMatrix.ConfusionMatrixResult;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResultWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Category "a" gets two centroids scoring scoreA/2 and scoreA, so the aggregation must keep
	 * the larger one. The empty arrays give a vector with no words, and 10 is the input length,
	 * printed as 10.0.
	 */
	private static AggregatedClassificationResults doc(String category, String file, double score0, double scoreA, double scoreB) {
		WordVector wv = new WordVector(Pair.of(category, ""), file, 10, new int[0], new double[0]);
		return new AggregatedClassificationResults(wv, ImmutableList.of(
				new ClassificationResult(Pair.of("0", "0"), score0),
				new ClassificationResult(Pair.of("a", "0"), scoreA / 2),
				new ClassificationResult(Pair.of("a", "1"), scoreA),
				new ClassificationResult(Pair.of("b", "0"), scoreB)));
	}

	/**
	 * Rows are true, columns detected categories (0, a, b): 0: [1 0 1], a: [0 1 1], b: [1 0 1].
	 */
	private static final ImmutableList<AggregatedClassificationResults> RESULTS = ImmutableList.of(
			doc("a", "a 1.txt", 0, 0.75, 0.25),
			doc("a", "a2.txt", 0.125, 0.25, 0.625),
			doc("b", "b1.txt", 0, 0.1, 0.3),
			doc("b", "b2.txt", 0.5, 0.1, 0.2),
			doc("0", "x.txt", 0.2, 0.2, 0.6),
			doc("0", "y.txt", 0, 0, 0));

	@Test
	public void writeStratifiedResultWritesArffCsvAndHtml() throws IOException {
		new ResultWriter(RESULTS, "the configuration", 1).writeStratifiedResult(tmp.getRoot(), "test");

		List<String> arff = Files.asCharSource(new File(tmp.getRoot(), "result.arff"), UTF_8).readLines();
		assertEquals("@relation test", arff.get(0));
		assertTrue(arff.contains("@attribute best {0,a,b}"));
		assertTrue(arff.contains("@attribute filename string"));
		assertEquals("@data", arff.get(arff.size() - RESULTS.size() - 1));
		// For 'a 1.txt' the scores 0, 0.75 and 0.25 sum to 1, so a comes first and b second with
		// confidence 0.5; the name is quoted because it holds a space.
		assertTrue(arff.contains("a,b,0.5,0.75,0.25,10.0,'a 1.txt',a,a"));
		// a2.txt scores 0.125, 0.25 and 0.625 sum to 1, so b (0.625) comes before a (0.25) with
		// confidence 0.375.
		assertTrue(arff.contains("b,a,0.375,0.625,0.25,10.0,a2.txt,a,0"));

		List<String> csv = Files.asCharSource(new File(tmp.getRoot(), "scores.csv"), UTF_8).readLines();
		assertEquals("filename;inputLength;class;detectedClass;learnClass;confidence;class-0;class-a;class-b", csv.get(0));
		assertEquals("a 1.txt;10.0;a;a;a;0.5;0.0;0.75;0.25", csv.get(1));
		// For y.txt every score is 0, so the sum is 0 and the scores stay 0. The stable sort
		// leaves the TreeMap order, making "0" best with confidence 0.
		assertEquals("y.txt;10.0;0;0;0;0.0;0.0;0.0;0.0", csv.get(6));

		String html = Files.asCharSource(new File(tmp.getRoot(), "result.html"), UTF_8).read();
		// The row for true b has 1 in column 0 from b2.txt, whose 0.5 beats 0.1 and 0.2; the cell
		// links to the anchor b_0.
		assertTrue(html.contains("<td class=\"gray\">c: b</td><td class=\"orange\"><a href=\"#b_0\">1</a></td>"));
		// 3 is the sum of the diagonal of the matrix in the RESULTS comment.
		assertTrue(html.contains(String.format("True Positives  % 6d", 3)));
		assertTrue(html.contains(String.format("False Negatives % 6d", 1)));
		assertTrue(html.contains(String.format("False Positives % 6d", 2)));
		assertTrue(html.contains("the configuration"));
	}

	@Test
	public void oneLearnedCategoryLeavesTheSecondBestMissing() throws IOException {
		WordVector wv = new WordVector(Pair.of("a", ""), "a.txt", 10, new int[0], new double[0]);
		AggregatedClassificationResults result = new AggregatedClassificationResults(wv, ImmutableList.of(
				new ClassificationResult(Pair.of("a", "0"), 0.5)));
		new ResultWriter(ImmutableList.of(result), "", 1).writeStratifiedResult(tmp.getRoot(), "test");

		List<String> arff = Files.asCharSource(new File(tmp.getRoot(), "result.arff"), UTF_8).readLines();
		assertEquals("a,?,1.0,1.0,?,10.0,a.txt,a,a", arff.get(arff.size() - 1));
	}

	@Test
	public void confusionMatrixCountsPrecisionRecallAndFMeasure() {
		ConfusionMatrixResult cmr = new ResultWriter(RESULTS, "", 2).matrix.calculateResult(2);
		assertEquals(ImmutableList.of("0", "a", "b"), cmr.categories);
		// Precision is per detected column: column b holds 1 correct of 3, giving 1/3, and column
		// 0 holds 1 correct of 2, giving 0.5. Recall is 1 of 2 in every row.
		assertEquals(ImmutableMap.of("0", 0.5, "a", 1.0, "b", 1.0 / 3), cmr.precision);
		assertEquals(ImmutableMap.of("0", 0.5, "a", 0.5, "b", 0.5), cmr.recall);
		// With beta 2, F = 5PR/(4P+R). For a this is 5·1·0.5/(4+0.5) = 5/9, and for b it is
		// (5/6)/(11/6) = 5/11.
		assertEquals(0.5, cmr.fMeasure.get("0"), 1e-9);
		assertEquals(5.0 / 9, cmr.fMeasure.get("a"), 1e-9);
		assertEquals(5.0 / 11, cmr.fMeasure.get("b"), 1e-9);
		// (0.5 + 1 + 1/3)/3 = 11/18.
		assertEquals(11.0 / 18, cmr.avgPrecision, 1e-9);
		assertEquals(6, cmr.instances);
		assertEquals(3, cmr.truePositives);
		assertEquals(1, cmr.falseNegatives);
		assertEquals(2, cmr.falsePositives);
		// 3 correct of 6 instances.
		assertEquals(50, cmr.truePositivesPercent, 1e-9);
		// Columns are labelled a, b, c in place of the category names, which each row names at its
		// end.
		assertEquals(String.join("\n",
				"     a     b     c   <-- classified as",
				"     1     0     1 | a = 0",
				"     0     1     1 | b = a",
				"     1     0     1 | c = b", ""), cmr.printMatrix());
	}
}
