package net.syvodor.datamining.io;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Bytes;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;

import net.syvodor.datamining.util.Pair;

/**
 * Reads the big-endian binary model format and lists input files.
 */
public class IO {
	private static byte[] readBytes(InputStream in, int size) throws IOException {
		byte[] result = new byte[size];
		new DataInputStream(in).readFully(result);
		return result;
	}

	private static int readI32(InputStream in) throws IOException {
		return new DataInputStream(in).readInt();
	}

	public static String readASCIIString(InputStream in, int size) throws IOException {
		return new String(readBytes(in, size), StandardCharsets.US_ASCII);
	}

	/**
	 * Reads an i32 byte count, then that many bytes of UTF-8.
	 */
	public static String readString(InputStream in) throws IOException {
		return new String(readBytes(in, readI32(in)), StandardCharsets.UTF_8);
	}

	/**
	 * Reads an i32 ordinal of the given enum values.
	 */
	public static <T> T readEnum(InputStream in, T[] values) throws IOException {
		int ordinal = readI32(in);
		if (ordinal < 0 || ordinal >= values.length)
			throw new IOException("Invalid ordinal " + ordinal + ", valid: 0 to " + (values.length - 1));
		return values[ordinal];
	}

	/**
	 * Reads an i64 and returns the value of each of its set bits.
	 */
	public static Set<Long> readFlags64(InputStream in) throws IOException {
		long flags = new DataInputStream(in).readLong();
		ImmutableSet.Builder<Long> result = ImmutableSet.builder();
		for (int bit = 0; bit < 64; ++bit)
			if ((flags & (1L << bit)) != 0)
				result.add(1L << bit);
		return result.build();
	}

	/**
	 * Reads a chunk: 4 ASCII bytes naming its type, an i32 byte count and its content.
	 */
	public static BinaryChunk readBinaryChunk(InputStream in, String type) throws IOException {
		String id = readASCIIString(in, 4);
		if (!id.equals(type))
			throw new IOException("Expected chunk '" + type + "', found '" + id + "'");
		return new BinaryChunk(id, readBytes(in, readI32(in)));
	}

	/**
	 * Lists every regular file below root in path order, each with the path of its folder.
	 */
	public static ImmutableList<Pair<File, String>> listFilesRecursive(File root) {
		ImmutableList.Builder<Pair<File, String>> result = ImmutableList.builder();
		listFiles(root, result);
		return result.build();
	}

	private static void listFiles(File file, ImmutableList.Builder<Pair<File, String>> result) {
		if (file.isFile()) {
			result.add(Pair.of(file, file.getParent()));
			return;
		}
		String[] names = file.list();
		if (names == null) return;
		Arrays.sort(names);
		for (String name : names)
			listFiles(new File(file, name), result);
	}

	/**
	 * False where the first 4096 bytes of the file hold a NUL byte.
	 */
	public static boolean mightBeText(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] head = in.readNBytes(4096);
			return !Bytes.contains(head, (byte) 0);
		}
	}
}
