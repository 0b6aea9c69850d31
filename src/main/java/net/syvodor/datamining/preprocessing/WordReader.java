/*
 * Turns a UTF-8 text file into a list of words. The whole file is read, passed through the
 * StringFilter, split on spaces, and stripped of short words and stopwords. The list is then
 * optionally cut to a length that grows logarithmically with the word count. Iterating re-reads
 * the file each time.
 */
package net.syvodor.datamining.preprocessing;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.syvodor.datamining.util.Collections2;

/**
 * Reads and filters words from a text file.
 */
public class WordReader implements Iterable<String> {
    private final BagOfWordsFactory bowFactory;
    private final StringFilter filter;
    private final File file;

    public WordReader(BagOfWordsFactory bowFactory, StringFilter filter, File file) {
        this.bowFactory = bowFactory;
        this.filter = filter;
        this.file = file;
    }

    /**
     * Opens and tokenizes a document. The contents are filtered with the StringFilter.
     * @see StringFilter
     */
    public ImmutableList<String> preprocess() throws IOException {
        return tokenize(filter.filterString(Files.toString(file, Charsets.UTF_8)));
    }

    public ImmutableList<String> tokenize(String c) {
        ImmutableList.Builder<String> ws = ImmutableList.builder();
        int i = 0;
        while (true) {
            // Only the space character separates words, so runs of spaces produce no empty tokens.
            while (i < c.length() && c.charAt(i) == ' ') {
                i++;
            }
            if (i >= c.length()) {
                break;
            }
            int s = i;
            while (i < c.length() && c.charAt(i) != ' ') {
                ++i;
            }
            String w = c.substring(s, i);
            if (w.length() >= bowFactory.getMinWordLength() && !bowFactory.getStopwords().contains(w)) {
                ws.add(w);
            }
        }
        ImmutableList<String> words = ws.build();
        ImmutableList<String> usedWords;
        // A drop-off factor of -1 keeps every word; otherwise the limit is 100 + factor ×
        // ln(max(1, n − 100)) for n kept words, e.g. n = 1000 and factor 10 gives 100 + 10 × 6.80
        // = 168, while any n up to 101 gives 100.
        if (bowFactory.getDropoffFactor() == -1) {
            usedWords = words;
        } else {
            usedWords = Collections2.take(words, 100 + (int) (bowFactory.getDropoffFactor() *
                Math.log(Math.max(1, words.size() - 100))));
        }
        return usedWords;
    }

    @Override
    public Iterator<String> iterator() {
        // The IOException is wrapped in an unchecked exception because Iterable.iterator cannot
        // declare it.
        try {
            return preprocess().iterator();
        } catch (IOException e) {
            throw new RuntimeException("Could not read Bag of Words from " + file, e);
        }
    }
}
