package net.syvodor.datamining.preprocessing;

import net.syvodor.datamining.util.Pair;

/**
 * The words of one document, in order, repeats kept.
 */
public class BagOfWords {
    /**
     * First entry is the category of the file.
     */
    public final Pair<String, String> categoryKey;

    public final String originalFilename;

    public final int originalContentLength;

    private final Iterable<String> words;

    public BagOfWords(Pair<String, String> categoryKey, String originalFilename, int originalContentLength, Iterable<String> words) {
        this.categoryKey = categoryKey;
        this.originalFilename = originalFilename;
        this.originalContentLength = originalContentLength;
        this.words = words;
    }

    public Iterable<String> getWords() {
        return words;
    }
}
