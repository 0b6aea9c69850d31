/*
 * Reads typed values in sequence from an in-memory byte array tagged with an id; the big-endian
 * DataInputStream reads and the IO helper reads wrap one stream, so they advance a single shared
 * position.
 */
package net.syvodor.datamining.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class BinaryChunk {
	public final String id;
	private byte[] content;
	private InputStream stream;
	private DataInputStream dataStream;

	public BinaryChunk(String id, byte[] content) {
		this.id = id;
		this.content = content;
		reset();
	}

	/**
	 * Builds fresh streams over the same array, so reading restarts at byte zero.
	 */
	public void reset() {
		this.stream = new ByteArrayInputStream(content);
		this.dataStream = new DataInputStream(stream);
	}

	public String readASCIIString(int size) throws IOException {
		return IO.readASCIIString(stream, size);
	}

	public double readDouble() throws IOException {
		return dataStream.readDouble();
	}

	public <T> T readEnum(T[] values) throws IOException {
		return IO.readEnum(stream, values);
	}

	public int readI32() throws IOException {
		// Big-endian: the bytes 00 00 01 00 read as 256.
		return dataStream.readInt();
	}

	public long readI64() throws IOException {
		return dataStream.readLong();
	}

	public Set<Long> readFlags64() throws IOException {
		return IO.readFlags64(stream);
	}

	public String readString() throws IOException {
		return IO.readString(stream);
	}

	public BinaryChunk readChunk(String type) throws IOException {
		return IO.readBinaryChunk(stream, type);
	}
}
