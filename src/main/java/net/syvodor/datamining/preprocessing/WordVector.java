package net.syvodor.datamining.preprocessing;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;

import net.syvodor.datamining.util.Pair;

/**
 * A sparse vector. Only the non-zero values are stored.
 */
public class WordVector {
    /**
     * both of equal length: `values` contains all the values of `indices`, `indices` is sorted
     */
    public final int[] indices;

    /**
     * both of equal length: `values` contains all the values of `indices`
     */
    public final double[] values;

    public final String originalFilename;

    public final int originalContentLength;

    /**
     * First entry is the category of the file.
     */
    public final Pair<String, String> categoryKey;

    public WordVector(Pair<String, String> categoryKey, String originalFilename, int originalContentLength, SortedMap<Integer, Double> v) {
        indices = new int[v.size()];
        values = new double[v.size()];
        int n = 0;
        for (Map.Entry<Integer, Double> e : v.entrySet()) {
            indices[n] = e.getKey();
            values[n] = e.getValue();
            ++n;
        }
        this.originalFilename = originalFilename;
        this.originalContentLength = originalContentLength;
        this.categoryKey = categoryKey;
    }

    public WordVector(Pair<String, String> categoryKey, String originalFilename, int originalContentLength, int[] indices, double[] values) {
        this.categoryKey = categoryKey;
        this.originalFilename = originalFilename;
        this.originalContentLength = originalContentLength;
        this.indices = indices;
        this.values = values;
    }

    public WordVector normalize() {
        double l = length();
        double[] newValues = new double[values.length];
        for (int n = 0; n < indices.length; ++n) {
            newValues[n] = values[n] / l;
        }
        return new WordVector(categoryKey, originalFilename, originalContentLength,
            Arrays.copyOf(indices, indices.length), newValues);
    }

    /**
     * Euclidean length of the vector.
     */
    public double length() {
        double sum = 0;
        for (double d : values) {
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
             .addValue(originalFilename)
             .addValue(categoryKey)
             .add("original length", originalContentLength).toString();
    }
}
