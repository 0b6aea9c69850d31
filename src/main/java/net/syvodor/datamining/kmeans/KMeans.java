/*
 * Builds a dictionary from the learn documents, groups their word vectors by category and runs
 * k-means inside each category, keying each centroid (category, index). Each document to classify
 * is scored by cosine against every centroid. AggregatedClassificationResults keeps each
 * category's best score, and ResultWriter writes the files. main must parse the options into the
 * fields before run, because run reads learn, classify, out, k, beta and configuration.
 */
package net.syvodor.datamining.kmeans;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.ParametersDelegate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.syvodor.datamining.AggregatedClassificationResults;
import net.syvodor.datamining.ClassificationResults.ClassificationResult;
import net.syvodor.datamining.preprocessing.Dictionary;
import net.syvodor.datamining.preprocessing.PreprocessingConfiguration;
import net.syvodor.datamining.preprocessing.WordVector;
import net.syvodor.datamining.util.Pair;

import org.apache.log4j.Logger;

/**
 * Learns k centroids per category by k-means, classifies documents by their most similar centroid and writes the results.
 */
public class KMeans {

	private static final Logger log = Logger.getLogger(KMeans.class);

	/**
	 * Bounds the rounds of learnCentroids while assignments keep changing; after the last round
	 * the current centroids are returned even if vectors would still move.
	 */
	private static final int MAX_ROUNDS = 100;

	@Parameter(names = "-learn", required = true,
			description = "The folders of the documents to learn from, comma-separated. Each document lies in the folder of its category.")
	private List<File> learn;

	@Parameter(names = "-classify", required = true,
			description = "The folders of the documents to classify, comma-separated, laid out as the learn folders.")
	private List<File> classify;

	@Parameter(names = "-out", required = true, description = "The folder to write result.arff, scores.csv and result.html to.")
	private File out;

	/**
	 * A category with fewer learn documents than k gets only as many centroids as it has
	 * documents.
	 */
	@Parameter(names = "-k", description = "The number of centroids to learn per category.")
	private int k = 2;

	@Parameter(names = "-beta", description = "The beta of the F-measure in the confusion matrix that is logged and in result.html.")
	private double beta = 1;

	@Parameter(names = "-help", help = true, description = "Prints this usage.")
	private boolean help;

	@ParametersDelegate
	private final PreprocessingConfiguration configuration = new PreprocessingConfiguration();

	/**
	 * On a parse error this prints the message and the usage and exits with status 1; with -help
	 * it prints the usage and skips run.
	 */
	public static void main(String[] args) throws IOException {
		KMeans kmeans = new KMeans();
		JCommander jc = JCommander.newBuilder().programName("kmeans").addObject(kmeans).build();
		try {
			jc.parse(args);
		}
		catch (ParameterException e) {
			System.err.println(e.getMessage());
			jc.usage();
			System.exit(1);
		}
		if (kmeans.help)
			jc.usage();
		else
			kmeans.run();
	}

	public void run() throws IOException {
		// The dictionary's idf list length is the dimension of the dense centroids, so every index
		// in a word vector must lie below it.
		Dictionary dictionary = configuration.dictionaryFactory.buildDictionary(configuration.readBagsOfWords(learn));
		int dimension = dictionary.getIndexedIdf().size();
		log.info("Dictionary of " + dimension + " words");

		// Multimaps.index keeps categories and their vectors in order of first appearance, which
		// decides which vectors seed the centroids.
		ImmutableListMultimap<String, WordVector> learnData =
				Multimaps.index(configuration.getClassificationData(learn, dictionary), wv -> wv.categoryKey.fst);
		// Insertion order keeps the centroids grouped by category and then by index, e.g.
		// ("sport","0"), ("sport","1"), so the score lists come out in the same order for every
		// document.
		Map<Pair<String, String>, double[]> centroids = new LinkedHashMap<>();
		for (String category : learnData.keySet()) {
			List<double[]> categoryCentroids = learnCentroids(learnData.get(category), dimension);
			for (int n = 0; n < categoryCentroids.size(); ++n)
				centroids.put(Pair.of(category, Integer.toString(n)), categoryCentroids.get(n));
		}
		log.info("Learned " + centroids.size() + " centroids for " + learnData.keySet().size() + " categories");

		ImmutableList.Builder<AggregatedClassificationResults> results = ImmutableList.builder();
		for (WordVector wv : configuration.getClassificationData(classify, dictionary)) {
			List<ClassificationResult> scores = new ArrayList<>();
			for (Map.Entry<Pair<String, String>, double[]> centroid : centroids.entrySet())
				scores.add(new ClassificationResult(centroid.getKey(), cosine(wv, centroid.getValue())));
			// E.g. sport centroids scoring 0.2 and 0.6 and a cooking one scoring 0.3 aggregate to
			// sport 0.6 and cooking 0.3, which become 0.667 and 0.333 after dividing by their sum;
			// the confidence is 0.333.
			results.add(new AggregatedClassificationResults(wv, scores));
		}

		// The description is the configuration text plus ", k=" and k, which KMeansTest finds in
		// the HTML.
		new ResultWriter(results.build(), configuration + ", k=" + k, beta).writeStratifiedResult(out, "kmeans");
	}

	/**
	 * k-means on the vectors of one category, starting from its first vectors.
	 */
	private List<double[]> learnCentroids(List<WordVector> vectors, int dimension) {
		List<double[]> centroids = new ArrayList<>();
		// Seeds with dense copies of the first min(k, n) vectors, so a category with one document
		// and k=2 has a single centroid.
		for (WordVector wv : vectors.subList(0, Math.min(k, vectors.size()))) {
			double[] centroid = new double[dimension];
			add(centroid, wv);
			centroids.add(centroid);
		}

		int[] assignment = new int[vectors.size()];
		// Starting at -1 makes round 0 count as moved, so the centroids are replaced by means at
		// least once.
		Arrays.fill(assignment, -1);
		for (int round = 0; round < MAX_ROUNDS; ++round) {
			boolean moved = false;
			for (int i = 0; i < vectors.size(); ++i) {
				int best = 0;
				// With a strict > and a start at negative infinity, ties go to the lowest index. A
				// vector scoring 0 against every centroid therefore goes to centroid 0.
				double bestScore = Double.NEGATIVE_INFINITY;
				for (int c = 0; c < centroids.size(); ++c) {
					double score = cosine(vectors.get(i), centroids.get(c));
					if (score > bestScore) {
						best = c;
						bestScore = score;
					}
				}
				moved |= assignment[i] != best;
				assignment[i] = best;
			}
			// If nothing moved, the means would equal the current centroids, so the update step
			// can be skipped.
			if (!moved)
				break;

			for (int c = 0; c < centroids.size(); ++c) {
				double[] mean = new double[dimension];
				int count = 0;
				for (int i = 0; i < vectors.size(); ++i) {
					if (assignment[i] != c)
						continue;
					add(mean, vectors.get(i));
					count++;
				}
				// A centroid that received no vectors keeps its previous value and does not become
				// a zero vector, which would score 0 against every document.
				if (count == 0)
					continue;
				// Turns the sum into the mean, e.g. values 1 and 3 at one index give 2.
				for (int d = 0; d < dimension; ++d)
					mean[d] /= count;
				// Replaces the centroid at the same index, so the numbers in assignment stay valid
				// for the next round.
				centroids.set(c, mean);
			}
		}
		return centroids;
	}

	private static void add(double[] dense, WordVector wv) {
		// indices and values are parallel arrays; an index repeated in a vector adds to the same
		// slot.
		for (int n = 0; n < wv.indices.length; ++n)
			dense[wv.indices[n]] += wv.values[n];
	}

	/**
	 * The cosine of the angle between the vector and the centroid, 0 where either has length 0.
	 */
	static double cosine(WordVector wv, double[] centroid) {
		double dot = 0;
		// Only the vector's stored indices contribute to the dot product, since the other entries
		// are zero.
		for (int n = 0; n < wv.indices.length; ++n)
			dot += wv.values[n] * centroid[wv.indices[n]];
		// The centroid length is computed over all dimensions on every call.
		double centroidLength = Math.sqrt(Arrays.stream(centroid).map(c -> c * c).sum());
		double length = wv.length() * centroidLength;
		// E.g. a vector (3,4) has length 5, and against the centroid (3,4) the dot product 25 over
		// 25 gives 1. A document with no dictionary words has length 0 and scores 0 against every
		// centroid.
		return length == 0 ? 0 : dot / length;
	}
}
