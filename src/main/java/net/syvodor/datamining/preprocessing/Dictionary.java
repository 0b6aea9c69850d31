package net.syvodor.datamining.preprocessing;

import java.util.List;
import java.util.Map;

/**
 * The words used for classification, each with its index and its inverse document frequency.
 */
public class Dictionary {
    private final Map<String, Integer> wordToIndex;
    private final List<Double> indexedIdf;

    public Dictionary(Map<String, Integer> wordToIndex, List<Double> indexedIdf) {
        this.wordToIndex = wordToIndex;
        this.indexedIdf = indexedIdf;
    }

    public Map<String, Integer> getWordToIndex() {
        return wordToIndex;
    }

    public List<Double> getIndexedIdf() {
        return indexedIdf;
    }
}
