/*
 * Turns raw document text into a filtered string: filterString normalises the input, maps every
 * char through map, and collapses runs of spaces into one. map sends digits to digitChar when one
 * is set, turns whitespace and chars rejected by isAllowed into a space, and lowercases the rest
 * if toLowerCase is on. The options come from command-line arguments through the two converters,
 * or are overwritten by fromChunk.
 */
package net.syvodor.datamining.preprocessing;

import com.beust.jcommander.IStringConverter;
import com.beust.jcommander.Parameter;
import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.util.Set;

import net.syvodor.datamining.io.BinaryChunk;
import net.syvodor.datamining.util.HashSetInt;
import net.syvodor.datamining.util.Strings;

/**
 * Class for filtering out punctuation and other characters.
 */
public class StringFilter {
    public static class AllowedConverter implements IStringConverter<HashSetInt> {
        public HashSetInt convert(String value) {
            return new HashSetInt(value);
        }
    }
    /**
     * A value that Strings.isNullOrEmpty accepts gives '\0', which map treats as no digit
     * replacement; only the first char of a longer argument is used.
     */
    public static class CharConverter implements IStringConverter<Character> {
        public Character convert(String value) {
            if (Strings.isNullOrEmpty(value)) {
                return '\0';
            }
            return value.charAt(0);
        }
    }

    @Parameter(names="-digitChar",
     description="The char to replace digits with. If not specified, digits are not replaced "
        + "and will be filtered out completely, if the `filter` flag is set.", converter=CharConverter.class)
    private char digitChar = '\0';

    @Parameter(names="-filter", description="Whether to filter the input document contents or not. "
        + "If filtering is on, only letters and chars that are explicitly allowed are let through", arity = 1)
    protected boolean filter = true;

    @Parameter(names="-allowed", description="The chars that are allowed apart from letters. "
        + "Only used when filter=true. "
        + "Filtering increases the results in almost all cases.", converter=AllowedConverter.class)
    protected HashSetInt allowed = new HashSetInt();

    @Parameter(names="-toLowerCase", description="Whether to lower case all chars before processing or not. Should be turned on.", arity = 1)
    protected boolean toLowerCase = true;

    /**
     * Reads, in this order, a 64-bit flag set, digitChar stored as a 32-bit int, the allowed-set
     * size and then that many char codes; the previous allowed set is replaced, not extended. Flag
     * 1 sets filter and flag 2 sets toLowerCase; a missing flag clears them.
     */
    public StringFilter fromChunk(BinaryChunk b) throws IOException {
        BinaryChunk f = b.readChunk("filt");
        Set<Long> flags = f.readFlags64();
        digitChar = (char) f.readI32();
        int allowedSize = f.readI32();
        allowed = new HashSetInt(allowedSize);
        for (int n = 0; n < allowedSize; ++n) {
            allowed.add(f.readI32());
        }
        filter = flags.contains(1L);
        toLowerCase = flags.contains(2L);
        return this;
    }

    /**
     * The ranges are Unicode combining-mark blocks with exclusive upper bounds, e.g. U+0301 is
     * accepted and U+0370 is not.
     */
    public static boolean isDiacretic(char c) {
        return c >= 0x0300 && c < 0x0370
            || c >= 0x1dc0 && c < 0x1e00
            || c >= 0x20d0 && c < 0x2100
            || c >= 0xfe20 && c < 0xfe30;
    }

    /**
     * Whether this character is allowed or not. If this StringFilter is set to be inactive, this will always return true.
     * Letters and diacritics are always allowed. All other characters must be whitelisted in allowed.
     */
    public boolean isAllowed(char c) {
        if (filter) {
            return Character.isLetter(c) || isDiacretic(c) || allowed.contains(c);
        }
        return true;
    }

    /**
     * Maps a filtered char to the allowed chars. This is either the same char, digitChar for any digit,
     * or a space for whitespace and disallowed chars.
     */
    public char map(char c) {
        // Checked before isAllowed, so with a digitChar set, digits survive even when filtering
        // would reject them, and digitChar is returned without lowercasing; without one, a digit
        // is not a letter and becomes a space unless allowed lists it.
        if (digitChar != '\0' && c >= '0' && c <= '9') {
            return digitChar;
        } else if (Character.isWhitespace(c) || Character.isSpaceChar(c) || !isAllowed(c)) {
            return ' ';
        } else if (toLowerCase) {
            return Character.toLowerCase(c);
        } else {
            return c;
        }
    }

    /**
     * Makes a String "processable" by filtering it with the settings of this StringFilter.
     */
    public String filterString(String in) {
        String inNormalized = CNormalizer.normalizeAndPreprocess(in);
        StringBuilder result = new StringBuilder(inNormalized.length());
        // Starts false, so a leading run of spaces still yields one space, and the output is not
        // trimmed. Example: with ',' disallowed, "a,, b" maps to a, three spaces, b and is
        // appended as "a b".
        boolean lastWs = false;
        for (int n = 0, l = inNormalized.length(); n < l; ++n) {
            char c = map(inNormalized.charAt(n));
            boolean isWs = c == ' ';
            if (!isWs || !lastWs) {
                result.append(c);
            }
            lastWs = isWs;
        }
        return result.toString();
    }

    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("digitChar", digitChar == '\0' ? "none" : (digitChar + ""))
            .add("filter?", filter)
            .add("toLowerCase?", toLowerCase)
            .add("allowed", allowed.valuesAsString()).toString();
    }
}
