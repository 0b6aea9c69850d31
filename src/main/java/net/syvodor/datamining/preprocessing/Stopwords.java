/*
 * Loads a stopword set from a UTF-8 stream, one word per line, with each line trimmed, normalized
 * by CNormalizer and lowercased.
 */
package net.syvodor.datamining.preprocessing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class Stopwords {
    public static Set<String> readStopwords(InputStream in) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        HashSet<String> result = new HashSet<String>();
        String s;
        while ((s = r.readLine()) != null) {
            s = CNormalizer.normalize(s.trim());
            // Blank lines and lines that start with '#' after normalization are skipped as
            // comments.
            if (s.length() > 0 && s.charAt(0) != '#') {
                result.add(s.toLowerCase());
            }
        }
        return result;
    }
}
