/*
 * Bundles the string filter, bag-of-words factory and dictionary factory so they can be configured
 * together, either as command-line options or restored from a binary chunk. readBagsOfWords walks
 * directory trees and turns each text file into a bag of words labelled with a category.
 * getClassificationData builds on it by mapping each bag onto a dictionary as a word vector.
 */
package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.ParametersDelegate;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.io.IO;
import net.syvodor.datamining.util.Pair;

import org.apache.log4j.Logger;

public class PreprocessingConfiguration {
    private static final Logger log = Logger.getLogger(PreprocessingConfiguration.class);

    /**
     * JCommander merges the options of each delegate field into those of this object, so all three
     * components share one command line.
     */
    @ParametersDelegate
    public final StringFilter filter = new StringFilter();

    @ParametersDelegate
    public final BagOfWordsFactory bowFactory = new BagOfWordsFactory();

    @ParametersDelegate
    public final DictionaryFactory dictionaryFactory = new DictionaryFactory();

    public PreprocessingConfiguration() {
        // nothing to do
    }

    /**
     * Each component reads its own part of the chunk in turn, so this order must match the order
     * in which their data sits in the chunk; returns this for chaining.
     */
    public PreprocessingConfiguration fromChunk(BinaryChunk bc) throws IOException {
        filter.fromChunk(bc);
        bowFactory.fromChunk(bc);
        dictionaryFactory.fromChunk(bc);
        return this;
    }

    /**
     * Converts all the contents of the given directories to a list of word vectors
     * using the given dictionary.
     */
    public ImmutableList<WordVector> getClassificationData(Collection<File> files, Dictionary dictionary) throws IOException {
        ImmutableList.Builder<WordVector> result = ImmutableList.builder();
        for (BagOfWords bow : readBagsOfWords(files)) {
            WordVector wv = dictionaryFactory.buildWordVector(bow, dictionary);
            if (dictionaryFactory.isNormalizeWordVector()) {
                wv = wv.normalize();
            }
            result.add(wv);
        }
        return result.build();
    }

    /**
     * Converts all the contents of the given directories to a list of bags of words.
     */
    public ImmutableList<BagOfWords> readBagsOfWords(Collection<File> files) throws IOException {
        ImmutableList.Builder<BagOfWords> result = ImmutableList.builder();
        for (File toClassify : files) {
            for (Pair<File, String> pair : IO.listFilesRecursive(toClassify)) {
                String category;
                // A root that is itself a file, or a file lying directly in a root, gets category
                // "0"; deeper files are labelled by their first directory below the root.
                if (pair.fst.equals(toClassify) || pair.fst.getParentFile().equals(toClassify)) {
                    category = "0";
                } else {
                    // For root /data and file /data/sport/a.txt the relative path is
                    // "/sport/a.txt", and the text from index 1 up to the next '/' at index 6
                    // gives "sport".
                    String relativePath = pair.fst.getAbsolutePath().substring(toClassify.getAbsolutePath().length());
                    category = relativePath.substring(1, relativePath.indexOf('/', 1));
                }
                // The category is computed first, but files that fail the text check are skipped
                // without producing a bag.
                if (!IO.mightBeText(pair.fst)) continue;

                BagOfWords bow = bowFactory.preprocess(Pair.of(category, ""), pair.fst,
                    pair.snd + "/" + pair.fst.getName(), filter, true);
                result.add(bow);
            }
        }
        return result.build();
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
            .addValue(filter)
            .addValue(bowFactory)
            .addValue(dictionaryFactory)
            .toString();
    }
}
