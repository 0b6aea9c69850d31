/*
 * Exercises PreprocessingConfiguration: reading filtered bags of words from category folders,
 * building vectors under each frequency type, building dictionaries under their size and count
 * options, restoring options from a binary "prep" chunk, and reading stopwords. Documents are
 * written under docs in a temporary folder, where each first-level folder names a category.
 */
package net.syvodor.datamining.preprocessing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.syvodor.datamining.io.BinaryChunk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocessingConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String path, String content) throws IOException {
        File file = new File(tmp.getRoot(), path);
        // Creates the parent folders, so nested paths such as docs/sport/2024 can be written.
        file.getParentFile().mkdirs();
        Files.asCharSink(file, UTF_8).write(content);
        return file;
    }

    private List<File> docs() {
        return ImmutableList.of(new File(tmp.getRoot(), "docs"));
    }

    /**
     * Options not given keep their defaults.
     */
    private static PreprocessingConfiguration configure(String... args) {
        PreprocessingConfiguration configuration = new PreprocessingConfiguration();
        JCommander.newBuilder().addObject(configuration).build().parse(args);
        return configuration;
    }

    @Test
    public void readBagsOfWordsGivesCategoriesAndFilteredWords() throws IOException {
        // The "#" line is a comment, and "Ends" must match the lower-cased "ends" in the text.
        File stopwords = write("stopwords.txt", "# verbs\nEnds\n");
        // The nested 2024 folder still counts as sport. The expected words show digits replaced by
        // '#', '-' kept inside words, the ligature folded to "fi", and "the", "of" and "is"
        // dropped as shorter than 4.
        write("docs/sport/2024/a.txt", "The Ball-Game of 2024 ends; the ball is \ufb01ne!");
        write("docs/cooking/b.txt", "Bread, bread");
        write("docs/loose.txt", "Loose words");
        // A file with a NUL byte in its head is not read, which is why three bags come back.
        Files.write(new byte[] {'a', 0, 'b'}, new File(tmp.getRoot(), "docs/sport/binary.dat"));
        PreprocessingConfiguration configuration = configure("-digitChar", "#", "-allowed", "-",
            "-stopwords", stopwords.getPath(), "-minWordLength", "4");

        List<BagOfWords> bows = configuration.readBagsOfWords(docs());
        // Folder names are listed sorted, so cooking, loose.txt and sport come in that order. A
        // file directly under docs gets the category "0".
        assertEquals(3, bows.size());
        assertEquals("cooking", bows.get(0).categoryKey.fst);
        assertEquals(ImmutableList.of("bread", "bread"), bows.get(0).getWords());
        assertEquals("0", bows.get(1).categoryKey.fst);
        assertEquals(ImmutableList.of("loose", "words"), bows.get(1).getWords());
        assertEquals("sport", bows.get(2).categoryKey.fst);
        assertEquals(new File(tmp.getRoot(), "docs/sport/2024/a.txt").getPath(), bows.get(2).originalFilename);
        assertEquals(ImmutableList.of("ball-game", "####", "ball", "fine"), bows.get(2).getWords());
    }

    @Test
    public void getClassificationDataBuildsVectorsOfEachFrequencyType() throws IOException {
        // "plum" is missing from the dictionary and "fig" from the text, so only indices 0 and 1
        // appear.
        write("docs/a/doc.txt", "apple apple pear plum");
        Dictionary d = new Dictionary(ImmutableMap.of("apple", 0, "pear", 1, "fig", 2), ImmutableList.of(0.5, 2.0, 3.0));

        // The default bernoulli gives 1 per present word, and multinomial gives the counts 2 and
        // 1. tfidf gives 2·0.5 and 1·2, idf gives the idf alone, and normalizing (2,1) divides it
        // by √5.
        assertArrayEquals(new double[] {1, 1}, values(configure(), d), 1e-9);
        assertArrayEquals(new double[] {2, 1}, values(configure("-frequencyType", "multinomial"), d), 1e-9);
        assertArrayEquals(new double[] {1, 2}, values(configure("-frequencyType", "tfidf"), d), 1e-9);
        assertArrayEquals(new double[] {0.5, 2}, values(configure("-frequencyType", "idf"), d), 1e-9);
        assertArrayEquals(new double[] {2 / Math.sqrt(5), 1 / Math.sqrt(5)},
            values(configure("-frequencyType", "multinomial", "-normalizeWordVector", "true"), d), 1e-9);

        // An unknown name is rejected with a message listing the valid ones.
        ParameterException e = assertThrows(ParameterException.class, () -> configure("-frequencyType", "tf"));
        assertTrue(e.getMessage(), e.getMessage().contains("bernoulli, multinomial, tfidf, idf"));
    }

    private double[] values(PreprocessingConfiguration configuration, Dictionary d) throws IOException {
        WordVector wv = Iterables.getOnlyElement(configuration.getClassificationData(docs(), d));
        assertArrayEquals(new int[] {0, 1}, wv.indices);
        return wv.values;
    }

    @Test
    public void buildDictionaryFollowsItsOptions() throws IOException {
        // Counts: alpha 3, all in a; delta 3, all in b; gamma 2, once in each class; beta 1.
        write("docs/a/1.txt", "alpha alpha beta");
        write("docs/a/2.txt", "alpha gamma");
        write("docs/b/3.txt", "delta delta delta gamma");

        // With one word per class, a keeps alpha and b keeps delta. The single global word is
        // alpha, although delta has the same count 3.
        assertEquals(ImmutableList.of("alpha", "delta"), words("-minWordCount", "1", "-dictionarySize", "1"));
        assertEquals(ImmutableList.of("alpha"), words("-minWordCount", "1", "-dictionarySize", "1", "-perClassDictionary", "false"));
        assertEquals(ImmutableList.of("alpha", "beta", "delta", "gamma"), words("-minWordCount", "1", "-perClassDictionary", "false"));
        assertEquals(ImmutableList.of("alpha", "delta", "gamma"), words("-minWordCount", "2", "-perClassDictionary", "false"));
        // Per class, gamma reaches only 1 in each class and fails a minimum of 2.
        assertEquals(ImmutableList.of("alpha", "delta"), words("-minWordCount", "2"));

        PreprocessingConfiguration configuration = configure("-minWordCount", "2", "-perClassDictionary", "false", "-frequencyType", "tfidf");
        Dictionary d = configuration.dictionaryFactory.buildDictionary(configuration.readBagsOfWords(docs()));
        assertEquals(ImmutableMap.of("alpha", 0, "delta", 1, "gamma", 2), d.getWordToIndex());
        // delta occurs in 1 of the 3 documents, so its idf is log(3/1).
        assertEquals(Math.log(3), d.getIndexedIdf().get(1), 1e-9);
        WordVector wv = configuration.getClassificationData(docs(), d).get(0);
        // The first document in sorted order, 1.txt, holds alpha twice. alpha occurs in 2 of 3
        // documents, giving 2·log(3/2), and beta is not in the dictionary.
        assertArrayEquals(new double[] {2 * Math.log(1.5)}, wv.values, 1e-9);
    }

    private List<String> words(String... args) throws IOException {
        PreprocessingConfiguration configuration = configure(args);
        return ImmutableList.copyOf(configuration.dictionaryFactory.buildDictionary(configuration.readBagsOfWords(docs()))
            .getWordToIndex().keySet());
    }

    /**
     * Lays out a chunk as readBinaryChunk expects: 4 type bytes, an int byte count, then the
     * content.
     */
    private static byte[] chunk(String type, ByteArrayDataOutput content) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        out.writeBytes(type);
        out.writeInt(content.toByteArray().length);
        out.write(content.toByteArray());
        return out.toByteArray();
    }

    @Test
    public void fromChunkRestoresTheOptions() throws IOException {
        ByteArrayDataOutput filt = ByteStreams.newDataOutput();
        // A flags value of 2 sets only bit 1, which comes back as toLowerCase true and filter
        // false. Then come the digit char, the count of allowed chars and each char.
        filt.writeLong(2);
        filt.writeInt('#');
        filt.writeInt(1);
        filt.writeInt('-');
        ByteArrayDataOutput bows = ByteStreams.newDataOutput();
        // Fields in order: minWordLength 4, dropoff factor 2.5, one stopword, its UTF-8 byte count
        // 5 (ö takes two bytes), then its bytes.
        bows.writeInt(4);
        bows.writeDouble(2.5);
        bows.writeInt(1);
        bows.writeInt(5);
        bows.write("st\u00f6p".getBytes(UTF_8));
        ByteArrayDataOutput dict = ByteStreams.newDataOutput();
        // Flags value 3 restores perClassDictionary and normalizeWordVector as true. Then come
        // dictionarySize 10, minWordCount 1 and frequency ordinal 2, which is tfidf in the order
        // bernoulli, multinomial, tfidf, idf.
        dict.writeLong(3);
        dict.writeInt(10);
        dict.writeInt(1);
        dict.writeInt(2);
        byte[] content = Bytes.concat(chunk("filt", filt), chunk("bows", bows), chunk("dict", dict));

        PreprocessingConfiguration configuration = new PreprocessingConfiguration().fromChunk(new BinaryChunk("prep", content));
        assertEquals("StringFilter{digitChar=#, filter?=false, toLowerCase?=true, allowed=-}", configuration.filter.toString());
        assertEquals(4, configuration.bowFactory.getMinWordLength());
        assertEquals(2.5, configuration.bowFactory.getDropoffFactor(), 0);
        assertEquals(ImmutableSet.of("st\u00f6p"), configuration.bowFactory.getStopwords());
        assertEquals("DictionaryFactory{dictionarySize=10, perClassDictionary?=true, minWordCount=1, "
            + "frequencyType=tfidf, normalizeWordVector=true}", configuration.dictionaryFactory.toString());

        // The sub-chunks are read in the order filt, bows, dict, so a leading dict chunk fails,
        // naming both the expected and the found type.
        IOException wrongType = assertThrows(IOException.class,
            () -> new PreprocessingConfiguration().fromChunk(new BinaryChunk("prep", chunk("dict", dict))));
        assertTrue(wrongType.getMessage(), wrongType.getMessage().contains("'filt'") && wrongType.getMessage().contains("'dict'"));
        // The filt chunk takes 8 header bytes plus 20 of content, so cutting the data at 20 bytes
        // ends the read early.
        assertThrows(EOFException.class, () -> new BinaryChunk("prep", Arrays.copyOf(content, 20)).readChunk("filt"));
        ByteArrayDataOutput badOrdinal = ByteStreams.newDataOutput();
        // Ordinal 4 lies past the four frequency types.
        badOrdinal.writeInt(4);
        assertThrows(IOException.class, () -> new BinaryChunk("x", badOrdinal.toByteArray()).readEnum(DictionaryFactory.FrequencyType.values()));
    }

    @Test
    public void stopwordsAreTrimmedLowerCasedAndComposed() throws IOException {
        // Comment and blank lines are skipped, and the rest is trimmed and lower-cased. "e"
        // followed by a combining acute is composed into é.
        assertEquals(ImmutableSet.of("the", "caf\u00e9"),
            Stopwords.readStopwords(new ByteArrayInputStream("# comment\n  The \n\nCafe\u0301\n".getBytes(UTF_8))));
    }
}
