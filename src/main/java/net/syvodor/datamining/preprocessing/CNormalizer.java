package net.syvodor.datamining.preprocessing;

import java.text.Normalizer;

/**
 * Brings strings into one Unicode form, so that filtered words and stopwords compare equal.
 */
public class CNormalizer {
    public static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * Also folds compatibility characters such as ligatures and full-width letters.
     */
    public static String normalizeAndPreprocess(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFKC);
    }
}
