/*
 * Holds the options, set from command-line arguments or read back from a binary chunk, for turning
 * bags of words into a dictionary and then into sparse word vectors. buildDictionary counts words
 * per category, over the whole corpus and per document, keeps the most frequent ones, and gives
 * each an index and an idf value. buildWordVector then looks up each word of a document in that
 * Dictionary and fills a sorted index-to-value map according to frequencyType, which WordVector
 * turns into parallel arrays. The tfidf and idf builders read idf values by the index the
 * Dictionary assigned.
 */
package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.Parameter;
import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.google.common.collect.TreeMultiset;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.io.EnumConverter;

public class DictionaryFactory {
    public static class FrequencyConverter extends EnumConverter<FrequencyType> { }
    public static enum FrequencyType {
        bernoulli, multinomial, tfidf, idf
    }

    @Parameter(names="-dictionarySize",
        description="The number of words to remember for classification. Value must be > 0."
            + " If 'perClassDictionary' is used, this limit is used per class and the dictionary"
            + " of each class is combined to one dictionary which is generally larger than this"
            + " limit. If `perClassDictionary` is not set, the total dictionary is limited by"
            + " this value.")
    private int dictionarySize = 1500;

    @Parameter(names="-perClassDictionary",
     description="If set, the dictionary is built by taking the most common words in each class "
        + "respectively, limiting the amount of these words by 'dictionarySize' and then "
        + "combining these dictionaries into one."
        + "If not set, the dictionary is built from the most common words over all classes and the "
        + "dictionary size is used on this big dictionary. It is recommended to set this flag.", arity = 1)
    private boolean perClassDictionary = true;

    @Parameter(names="-minWordCount",
        description="The minimum number of times a word has to occur to be considered a candidate for"
        + " the dictionary. If `perClassDictionary` is set, the word has to occur at least this often"
        + " in one of the classes to be added to the dictionary. If `perClassDictionary` is not set,"
        + " the word has to occur this often in the complete corpus.")
    private int minWordCount = 15;

    @Parameter(names="-frequencyType",
        converter=FrequencyConverter.class,
        description="Determines the way word frequencies (the number of occurences of a word in a "
            + "document) are handled in the word vector. "
            + "'bernoulli' ignores the frequency and simply sets the entry for the word to '1' if the word is present "
            + "and `0` if it isn't. `multinomial` sets the entry to the number of occurences of the word. "
            + "`tfidf` sets the vector entry to the number of occurences multiplied with the inverse "
            + "document frequency of the word. `idf` sets it simply to the document frequency of the word "
            + "if it is present and to `0` if it is not.")
    private FrequencyType frequencyType = FrequencyType.bernoulli;

    @Parameter(names="-normalizeWordVector",
        description="Whether to normalize the word vectors create from the documents or not.", arity=1)
    private boolean normalizeWordVector = false;

    public boolean isNormalizeWordVector() {
        return normalizeWordVector;
    }

    /**
     * Overwrites all five options from the 'dict' sub-chunk, so the fields must be read in the
     * order they were written: a 64-bit flag set, the dictionary size, the minimum count, then the
     * frequency type. Flag 1 turns on perClassDictionary and flag 2 turns on normalizeWordVector;
     * an absent flag turns the option off, whatever it was before.
     */
    public DictionaryFactory fromChunk(BinaryChunk b) throws IOException {
        BinaryChunk d = b.readChunk("dict");
        Set<Long> flags = d.readFlags64();
        dictionarySize = d.readI32();
        minWordCount = d.readI32();
        frequencyType = d.readEnum(FrequencyType.values());
        perClassDictionary = flags.contains(1L);
        normalizeWordVector = flags.contains(2L);
        return this;
    }

    /**
     * Builds the dictionary from the most common words of the documents, as the options describe.
     * The words are indexed in their natural order; the idf of a word is
     * ln(number of documents / number of documents holding the word).
     */
    public Dictionary buildDictionary(Collection<BagOfWords> documents) {
        Map<String, Multiset<String>> categoryCounts = new TreeMap<String, Multiset<String>>();
        Multiset<String> totalCounts = TreeMultiset.create();
        // For each word, counts the documents it appears in; this feeds the idf.
        Multiset<String> documentCounts = HashMultiset.create();
        for (BagOfWords document : documents) {
            // Groups word counts by the first component of the document's categoryKey, creating a
            // sorted multiset the first time a category is seen.
            Multiset<String> counts = categoryCounts.computeIfAbsent(document.categoryKey.fst, c -> TreeMultiset.create());
            for (String word : document.getWords()) {
                counts.add(word);
                totalCounts.add(word);
            }
            // Copying the words into a set first makes a word that repeats inside one document
            // count once here, while the loop above counts every occurrence.
            documentCounts.addAll(ImmutableSet.copyOf(document.getWords()));
        }

        Set<String> words = new TreeSet<String>();
        // With perClassDictionary each category contributes its own top words; otherwise the
        // single corpus-wide multiset is the only source, so dictionarySize caps the whole
        // dictionary.
        for (Multiset<String> counts : perClassDictionary ? categoryCounts.values() : ImmutableList.of(totalCounts)) {
            // Sorts by count, highest first, with ties in the source multiset's alphabetical
            // order, drops words below minWordCount and keeps at most dictionarySize of the rest.
            // Example with dictionarySize 2 and minWordCount 3: class A {x:5, y:4, z:3} yields x,
            // y; class B {y:6, w:3} yields y, w; the union is {w, x, y}.
            Multisets.copyHighestCountFirst(counts).entrySet().stream()
                .filter(e -> e.getCount() >= minWordCount)
                .limit(dictionarySize)
                .forEach(e -> words.add(e.getElement()));
        }

        ImmutableMap.Builder<String, Integer> wordToIndex = ImmutableMap.builder();
        ImmutableList.Builder<Double> indexedIdf = ImmutableList.builder();
        int index = 0;
        // Indices follow the TreeSet's alphabetical order, so the example gives w=0, x=1, y=2, and
        // idf entry i belongs to the word with index i.
        for (String word : words) {
            wordToIndex.put(word, index++);
            // Every selected word came from the counts, so it is in at least one document and the
            // divisor is positive. Example: 10 documents, word in 5 of them, gives ln(10/5) ≈
            // 0.693; a word in every document gets 0.
            indexedIdf.add(Math.log((double) documents.size() / documentCounts.count(word)));
        }
        return new Dictionary(wordToIndex.build(), indexedIdf.build());
    }

    /**
     * Converts the given document into a sparse word vector
     * using the base dictionary d.
     */
    public WordVector buildWordVector(BagOfWords document, Dictionary d) {
        SortedMap<Integer, Double> vector;
        // Each builder returns a map keyed by dictionary index, and words missing from the
        // dictionary are dropped.
        switch (frequencyType) {
            case bernoulli:
                vector = buildBernoulliVector(document, d);
                break;
            case multinomial:
                vector = buildMultinomialVector(document, d);
                break;
            case tfidf:
                vector = buildTfIdfVector(document, d);
                break;
            case idf:
                vector = buildIdfVector(document, d);
                break;
            default:
                throw new IllegalStateException("Unknown frequency type: " + frequencyType);
        }
        return new WordVector(document.categoryKey, document.originalFilename, document.originalContentLength, vector);
    }

    /**
     * Repeated words overwrite the same entry with 1.0, so the result marks presence only.
     */
    private static SortedMap<Integer, Double> buildBernoulliVector(BagOfWords document, Dictionary d) {
        SortedMap<Integer,Double> v = new TreeMap<Integer, Double>();
        for (String word : document.getWords()) {
            Integer idx = d.getWordToIndex().get(word);
            if (idx != null) {
                v.put(idx, 1.0);
            }
        }
        return v;
    }

    private static SortedMap<Integer, Double> buildMultinomialVector(BagOfWords document, Dictionary d) {
        SortedMap<Integer,Double> v = new TreeMap<Integer, Double>();
        for (String word : document.getWords()) {
            Integer idx = d.getWordToIndex().get(word);
            if (idx != null) {
                // Counts occurrences: a word seen three times ends at 3.0.
                Double value = v.get(idx);
                if (value == null) {
                    v.put(idx, 1.0);
                } else {
                    v.put(idx, value + 1);
                }
            }
        }
        return v;
    }

    /**
     * Multiplies each occurrence count by the idf at the same index. Example: 3 occurrences and
     * idf 0.693 give about 2.079; a word in every document yields an explicit 0.0 entry.
     */
    private static SortedMap<Integer, Double> buildTfIdfVector(BagOfWords document, Dictionary d) {
        SortedMap<Integer,Double> v = new TreeMap<Integer, Double>();
        for (Map.Entry<Integer,Double> entry : buildMultinomialVector(document, d).entrySet()) {
            v.put(entry.getKey(), entry.getValue() * d.getIndexedIdf().get(entry.getKey()));
        }
        return v;
    }

    private static SortedMap<Integer, Double> buildIdfVector(BagOfWords document, Dictionary d) {
        SortedMap<Integer,Double> v = new TreeMap<Integer, Double>();
        for (String word : document.getWords()) {
            Integer idx = d.getWordToIndex().get(word);
            if (idx != null) {
                // Stores the word's idf whatever its count in the document, so 1 or 5 occurrences
                // give the same value.
                v.put(idx, d.getIndexedIdf().get(idx));
            }
        }
        return v;
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("dictionarySize", dictionarySize)
            .add("perClassDictionary?", perClassDictionary)
            .add("minWordCount", minWordCount)
            .add("frequencyType", frequencyType)
            .add("normalizeWordVector", normalizeWordVector).toString();
    }
}
