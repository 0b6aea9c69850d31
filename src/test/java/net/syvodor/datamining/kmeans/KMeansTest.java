/*
 * Runs the command-line entry point on the test corpus and checks lines of the three files it
 * writes.
 */
package net.syvodor.datamining.kmeans;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KMeansTest {
	private static final String CORPUS = "src/test/resources/corpus/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainLearnsClassifiesAndWritesTheResults() throws IOException {
		// The classify option lists both folders, so the learn documents are classified too.
		KMeans.main(new String[] {"-learn", CORPUS + "learn", "-classify", CORPUS + "classify," + CORPUS + "learn",
				"-out", tmp.getRoot().getPath(), "-minWordCount", "2", "-frequencyType", "tfidf"});

		List<String> csv = Files.asCharSource(new File(tmp.getRoot(), "scores.csv"), UTF_8).readLines();
		// One header line plus one line per classified document, four under classify and six under
		// learn.
		assertEquals(1 + 4 + 6, csv.size());
		String arff = Files.asCharSource(new File(tmp.getRoot(), "result.arff"), UTF_8).read();
		// Each entry is the start of a CSV line: path, input length, true class, then detected
		// class. weather.txt lies directly in classify, so its class is "0".
		for (String document : new String[] {"classify/sport/final.txt;79.0;sport;sport;", "classify/cooking/baking.txt;71.0;cooking;cooking;",
				"classify/cooking/dinner.txt;72.0;cooking;cooking;", "classify/weather.txt;62.0;0;", "learn/sport/tennis.txt;85.0;sport;sport;"}) {
			assertTrue(document, csv.stream().anyMatch(line -> line.startsWith(CORPUS + document)));
			// The ARFF file must hold each document's path, cut at the first ';'.
			assertTrue(document, arff.contains(CORPUS + document.substring(0, document.indexOf(';'))));
		}
		String html = Files.asCharSource(new File(tmp.getRoot(), "result.html"), UTF_8).read();
		assertTrue(html.contains("<td class=\"gray\">c: sport</td>"));
		assertTrue(html.contains("k=2"));
	}
}
