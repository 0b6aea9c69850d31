/*
 * Holds the preprocessing settings: minimum word length, stopwords and dropoff factor. They come
 * either from command-line flags through JCommander's @Parameter or from a nested "bows" chunk of
 * a binary model. preprocess hands these settings, a filter and a file to a WordReader and wraps
 * the reader, or its preprocessed words, in a BagOfWords. Stopwords are loaded lazily on the first
 * getStopwords call unless fromChunk has already set them.
 */
package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.Parameter;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.util.Pair;

public class BagOfWordsFactory {
    @Parameter(names="-minWordLength",
        description="The minimum length of a word. Shorter words are dropped.")
    private int minWordLength = 3;

    @Parameter(names="-stopwords",
        description="A UTF-8 file of words to drop, one word a line. Lines starting with '#' are comments. "
            + "If not specified, no word is dropped as a stopword.")
    private File stopwordsFile;

    /**
     * Null until getStopwords or fromChunk fills it, and after that it is never reloaded.
     */
    private Set<String> stopwords;

    @Parameter(names="-dropoffFactor",
        description="Limits the number of words used from long documents: only the first "
            + "100 + dropoffFactor * ln(number of words - 100) words are used. "
            + "-1 uses all the words.")
    private double dropoffFactor = -1;

    public int getMinWordLength() {
        return minWordLength;
    }

    /**
     * The stopwords, read from the stopwords file at the first call.
     */
    public Set<String> getStopwords() {
        // Loaded once. Without a stopwords file the set is empty, so no word is dropped.
        if (stopwords == null) {
            if (stopwordsFile == null) {
                stopwords = ImmutableSet.of();
            } else {
                try (InputStream in = new FileInputStream(stopwordsFile)) {
                    stopwords = Stopwords.readStopwords(in);
                } catch (IOException e) {
                    // Wrapped as unchecked because the getter declares no IOException.
                    throw new UncheckedIOException("Could not read stopwords from " + stopwordsFile, e);
                }
            }
        }
        return stopwords;
    }

    public double getDropoffFactor() {
        return dropoffFactor;
    }

    public BagOfWordsFactory fromChunk(BinaryChunk b) throws IOException {
        // The fields must be read in stored order: i32 minimum length, double dropoff factor, i32
        // stopword count, then that many strings. The stopwords file is left as it was.
        BinaryChunk w = b.readChunk("bows");
        minWordLength = w.readI32();
        dropoffFactor = w.readDouble();
        int stopwordCount = w.readI32();
        ImmutableSet.Builder<String> words = ImmutableSet.builder();
        for (int n = 0; n < stopwordCount; ++n) {
            words.add(w.readString());
        }
        // Setting the field stops getStopwords from reading a file later. Repeated stopwords
        // collapse into one entry.
        stopwords = words.build();
        return this;
    }

    /**
     * Reads the words of the file. If cached is false, the file is read again each time the words are iterated.
     */
    public BagOfWords preprocess(Pair<String, String> categoryKey, File file, String originalFilename,
            StringFilter filter, boolean cached) throws IOException {
        WordReader reader = new WordReader(this, filter, file);
        // Stores the file's byte length, narrowed to int. When cached is false, the reader itself
        // is the word source, so the file is read anew on each iteration.
        return new BagOfWords(categoryKey, originalFilename, (int) file.length(),
            cached ? reader.preprocess() : reader);
    }

    public String toString() {
        // Shows the stopwords file, not the loaded words, so stopwords that came from a chunk
        // appear as "none" when no file was given.
        return MoreObjects.toStringHelper(this)
            .add("minWordLength", minWordLength)
            .add("stopwords", stopwordsFile == null ? "none" : stopwordsFile)
            .add("dropoffFactor", dropoffFactor).toString();
    }
}
