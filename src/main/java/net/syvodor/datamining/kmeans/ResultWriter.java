/*
 * Writes one set of aggregated classification results as an ARFF file, a semicolon-separated CSV
 * file and an HTML report, and logs a printed confusion matrix. The constructor fills a single
 * confusion matrix from every result's true category, best detected category, filename and
 * confidence. The ARFF and HTML writers then read their categories and statistics from that
 * matrix, while all three writers iterate the shared results list. writeStratifiedResult runs the
 * three writers in a fixed order inside one directory; each writer opens a buffered writer and
 * closes it in a finally block.
 */
package net.syvodor.datamining.kmeans;

import static net.syvodor.datamining.util.Pair.of;

import com.google.common.base.Charsets;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeSet;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ClassificationResults;
import net.syvodor.datamining.ClassificationResults.ClassificationResult;
import net.syvodor.datamining.ConfusionMatrix;
import net.syvodor.datamining.ConfusionMatrix.ConfusionMatrixResult;
import net.syvodor.datamining.io.ArffAttribute.NominalArffAttribute;
import net.syvodor.datamining.io.ArffAttribute.NumericArffAttribute;
import net.syvodor.datamining.io.ArffAttribute.StringArffAttribute;
import net.syvodor.datamining.io.ArffWriter;
import net.syvodor.datamining.util.Pair;

import org.apache.log4j.Logger;

public class ResultWriter {

	private static final Logger log = Logger.getLogger(ResultWriter.class);

	public final ImmutableList<AggregatedClassificationResults> results;
	public final ConfusionMatrix matrix;
	public final double beta;
	public final String configuration;

	/**
	 * The matrix is filled here once, one entry per result, so the category lists and statistics
	 * that the writers read always cover exactly these results.
	 */
	public ResultWriter(ImmutableList<AggregatedClassificationResults> results, String configuration, double beta) {
		this.results = results;
		this.matrix = new ConfusionMatrix();
		for (AggregatedClassificationResults result : results)
			matrix.addResult(result.wv.categoryKey.fst, result.bestResult.categoryKey.fst, result.wv.originalFilename, result.confidence);

		this.configuration = configuration;
		this.beta = beta;
	}

	/**
	 * After the three files are written, the matrix statistics are computed with the configured
	 * beta and logged.
	 */
	public void writeStratifiedResult(File dir, String name) throws IOException {
		dir.mkdirs();
		writeArff(new File(dir, "result.arff"), name);
		writeCSV(new File(dir, "scores.csv"));
		writeHtml(new File(dir, "result.html"));

		ConfusionMatrixResult resultMatrix = matrix.calculateResult(beta);
		log.info('\n' + resultMatrix.printMatrix() + '\n');
	}

	/**
	 * Both the predicted attributes and the two class attributes draw their nominal values from
	 * the matrix categories, so every category name written later belongs to a declared value set.
	 */
	public void writeArff(File file, String name) throws IOException {
		file.getParentFile().mkdirs();
		ArffWriter arffWriter = new ArffWriter(
				name,
				new NominalArffAttribute("best", matrix.getCategories()),
				new NominalArffAttribute("2ndBest", matrix.getCategories()),

				new NumericArffAttribute("confidence"),
				new NumericArffAttribute("bestScore"),
				new NumericArffAttribute("2ndBestScore"),

				new NumericArffAttribute("inputLength"),
				new StringArffAttribute("filename"),

				new NominalArffAttribute("@@class@@", matrix.getCategories()),
				new NominalArffAttribute("@@learnClass@@", matrix.getCategories())
		);

		Writer arffWriterOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8));
		try {
			arffWriter.writeHeader(arffWriterOut);
			for (AggregatedClassificationResults wdr : results) {
				// Each entry needs at least one raw and one processed score, because index 0 is
				// read unconditionally. When there is no second score, the value is null and map
				// drops it, so that attribute is simply absent from the entry. learnClass repeats
				// the true class only when the best guess matches it: true "sport" with best
				// "sport" gives "sport", but best "news" gives "0".
				arffWriter.writeEntry(arffWriterOut,
						map(
								"best", wdr.rawScores.get(0).categoryKey.fst,
								"2ndBest", wdr.rawScores.size() > 1 ? wdr.rawScores.get(1).categoryKey.fst : null,

								"confidence", wdr.confidence,
								"bestScore", wdr.processedScores.get(0).score,
								"2ndBestScore", wdr.processedScores.size() > 1 ? wdr.processedScores.get(1).score : null,

								"inputLength", (double) wdr.wv.originalContentLength,
								"filename", wdr.wv.originalFilename,

								"@@class@@", wdr.wv.categoryKey.fst,
								"@@learnClass@@", wdr.wv.categoryKey.fst.equals(wdr.bestResult.categoryKey.fst)
										? wdr.wv.categoryKey.fst
										: "0"
						)
				);
			}
		}
		finally {
			// Closing in finally releases the file even when writing an entry throws.
			arffWriterOut.close();
		}
	}

	/**
	 * Builds a map from alternating key/value arguments; a null value is left out.
	 */
	private static Map<String, Object> map(Object... data) {
		// Pairs are read from positions i and i+1. For example, map("a", 1, "b", null) yields
		// {a=1}. An odd argument count makes data[i + 1] go out of bounds, a non-String key fails
		// the cast, and ImmutableMap rejects a repeated key when build() is called.
		ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
		for (int i = 0; i < data.length; i += 2)
			if (data[i + 1] != null) builder.put((String) data[i], data[i + 1]);
		return builder.build();
	}

	/**
	 * With no results, neither a header nor any rows are written, so the file ends up empty.
	 */
	public void writeCSV(File file) throws IOException {
		file.getParentFile().mkdirs();

		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		try {
			boolean headerWritten = false;
			for (AggregatedClassificationResults wvResult : results) {
				String detectedClass = wvResult.bestResult.categoryKey.fst;
				if(!headerWritten) {
					w.write("filename;inputLength;class;detectedClass;learnClass;confidence");
					// The header columns come only from the first result's processed scores in
					// name order. Rows line up with them only when every result has the same
					// categories.
					for(ClassificationResult cr : ClassificationResults.byNameAsc(wvResult.processedScores)) {
						w.write(";class-");
						w.write(cr.categoryKey.fst);
					}
					w.write('\n');
					headerWritten = true;
				}

				w.write(wvResult.wv.originalFilename);
				w.write(";");
				w.write(Double.toString(wvResult.wv.originalContentLength));
				w.write(";");
				w.write(wvResult.wv.categoryKey.fst);
				w.write(";");
				w.write(detectedClass);
				w.write(";");
				// The learnClass column follows the same rule as the ARFF file: the true class
				// when detection is correct, otherwise "0".
				w.write(wvResult.wv.categoryKey.fst.equals(detectedClass) ? wvResult.wv.categoryKey.fst : "0");
				w.write(";");
				w.write(Double.toString(wvResult.confidence));
				for(ClassificationResult cr : ClassificationResults.byNameAsc(wvResult.processedScores)) {
					w.write(";");
					w.write(Double.toString(cr.score));
				}
				w.write('\n');
			}

			w.flush();
		}
		finally {
			w.close();
		}
	}

	public void writeHtml(File file) throws IOException {
		file.getParentFile().mkdirs();

		// Misclassified results are grouped under their (correct, detected) pair. Each pair later
		// gets its own section whose id matches the links in the table cells.
		Multimap<Pair<String, String>, AggregatedClassificationResults> falseDetections = ArrayListMultimap.create();
		for (AggregatedClassificationResults result : results) {
			String detectedClass = result.bestResult.categoryKey.fst;
			String correctClass = result.wv.categoryKey.fst;

			if (!detectedClass.equals(correctClass))
				falseDetections.put(of(correctClass, detectedClass), result);
		}

		final int catcount = matrix.getCategories().size();
		final ConfusionMatrixResult cmr = matrix.calculateResult(beta);

		Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charsets.UTF_8));
		try {
			w.write("<!doctype html>\n");
			w.write("<html>\n");
			w.write("<head>\n");
			w.write("<title>Results</title>\n");
			w.write("<meta charset=\"UTF-8\" />\n");
			w.write("<style type=\"text/css\">\n");
			w.write(".tab {border: 1px solid #000; padding: 0px; margin: 0px; border-spacing: 0px;}\n");
			w.write(".gray {width: 15%; border: 1px solid #000; background-color:#b0b0b0;}\n");
			// Integer division sets the width of each category column. With 4 categories this
			// gives 80 / 5 = 16%, sharing 80% between the categories and the recall column.
			w.write(".grays {width: " + (80 / (catcount + 1)) + "%; text-align: center; border: 1px solid #000; background-color:#b0b0b0;}\n");
			w.write(".green {text-align: center; border: 1px solid #000; background-color:#00e000;}\n");
			w.write(".red {text-align: center; border: 1px solid #000; background-color:#e06060;}\n");
			w.write(".orange {text-align: center; border: 1px solid #000; background-color:orange;}\n");
			w.write(".yellow {text-align: center; border: 1px solid #000; background-color:yellow;}\n");
			w.write(".normal {text-align: center; border: 1px solid #000;}\n");
			w.write(".console {text-align: left; font-family: monospace;}\n");
			w.write("a {color: black;}\n");
			w.write("</style>\n");
			w.write("</head>\n");
			w.write("<body>\n");
			w.write("<p>\n");
			w.write("<table class=\"tab\">\n");
			w.write("<tr>\n");
			w.write("<td class=\"gray\">category &darr; classified as &rarr;</td>");
			for (int i = 0; i < catcount; ++i)
				w.write("<td class=\"grays\">" + ConfusionMatrix.int2str26(i) + "</td>");
			w.write("<td class=\"grays\">recall</td>");
			w.write("</tr>\n");


			// y indexes rows (true class) and x indexes columns (detected class), both following
			// cmr.categories. Diagonal cells are green. Zero off-diagonal cells are plain and
			// blank. Nonzero cells in the first column are orange and other nonzero cells are red.
			// Only nonzero off-diagonal counts become links.
			int y = 0;
			for (String classTrue : cmr.categories) {
				w.write("<tr><td class=\"gray\">");
				w.write(ConfusionMatrix.int2str26(y));
				w.write(": ");
				w.write(classTrue);
				w.write("</td>");

				int x = 0;
				for (String classAuto : cmr.categories) {
					final int s = cmr.matrixData.get(of(classTrue, classAuto)).size();
					// The link target "#true_detected" points at the h2 id written for the same
					// pair in the false-detection sections.
					String target = "#" + classTrue + "_" + classAuto;

					w.write("<td class=\"");
					if (x == y) w.write("green");
					else if (s == 0) w.write("normal");
					else if (x == 0) w.write("orange");
					else w.write("red");
					w.write("\">");
					if (s == 0 && x != y) w.write("&nbsp;");
					else if (x == y) w.write(Integer.toString(s));
					else w.write(String.format("<a href=\"%s\">%d</a>", target, s));
					w.write("</td>");
					x++;
				}
				// The "% 4.3f" format puts a leading space before non-negative values, which keeps
				// the columns aligned with negative ones.
				w.write("<td class=\"yellow\">" + String.format("% 4.3f", cmr.recall.get(classTrue)) + "</td>");
				w.write("</tr>\n");
				y++;
			}


			w.write("<tr>\n");
			w.write("<td class=\"gray\">precision</td>");
			for (String clazz : cmr.categories)
				w.write(String.format("<td class=\"yellow\">% 4.3f</td>", cmr.precision.get(clazz)));
			// The last cell of the precision and f-measure rows shows the averages over all
			// classes, prefixed with the diameter sign.
			w.write(String.format("<td class=\"grays\">\u2300 % 4.3f</td>", cmr.avgPrecision));
			w.write("</tr>\n");

			w.write("<tr>\n");
			w.write(String.format("<td class=\"gray\">f-Measure (\u03b2=% 4.3f)</td>", cmr.beta));
			for (String clazz : cmr.categories)
				w.write(String.format("<td class=\"yellow\">% 4.3f</td>", cmr.fMeasure.get(clazz)));
			w.write(String.format("<td class=\"grays\">\u2300 % 4.3f</td>", cmr.avgFMeasure));
			w.write("</tr>\n");

			w.write("</table>");
			w.write("</p>\n");
			w.write("<pre class=\"console\">\n");
			// The totals are printed inside a pre block with space-padded widths so that the
			// counts and percentages line up as columns.
			w.write(String.format("Total Sum       % 6d\n", cmr.instances));
			w.write(String.format("True Positives  % 6d  % 4.2f\n", cmr.truePositives, cmr.truePositivesPercent));
			w.write(String.format("False Negatives % 6d  % 4.2f\n", cmr.falseNegatives, cmr.falseNegativesPercent));
			w.write(String.format("False Positives % 6d  % 4.2f\n", cmr.falsePositives, cmr.falsePositivesPercent));
			w.write("</pre>\n");

			w.write("<p>\n");
			w.write("Learned with configuration: <br>\n");
			// The configuration text is inserted into the HTML as it is, without escaping.
			w.write(configuration);
			w.write("</p>\n");

			w.write("<p>\n");

			// The TreeSet orders the sections by Pair's natural ordering, so the output order does
			// not depend on the order in which the results arrived.
			final TreeSet<Pair<String, String>> sortedSet = new TreeSet<>(falseDetections.keySet());
			for (Pair<String, String> cc : sortedSet) {
				String correctClass = cc.fst;
				String detectedClass = cc.snd;
				String target = correctClass + "_" + detectedClass;

				w.write("<h2 id=\"" + target + "\">\"" + correctClass + "\" falsely classified as \"" + detectedClass + "\"</h2>\n");

				// Each misclassified result is listed as a link on its original filename, together
				// with its best score.
				for (AggregatedClassificationResults result : falseDetections.get(cc))
					w.write("<a href=\""
							+ result.wv.originalFilename
							+ "\">" + result.wv.originalFilename
							+ "</a>"
							+ ", score: " + result.bestResult.score
							+ "<br/>"
					);
			}
			w.write("</p>\n");
			w.write("</body>\n");
			w.write("</html>\n");
		}
		finally {
			w.close();
		}
	}
}
