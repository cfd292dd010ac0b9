package com.drasatia.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;

public class BinaryUtil {

	/**
	 * Reads the data from the given stream, until end of stream is reached, or until the given limit is hit. In this
	 * last case, an IOException is thrown.
	 */
	public static byte[] readUpTo(InputStream pStream, long pLimit) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		int data = -1;
		int count = 0;
		while (((data = pStream.read()) != -1)) {
			count++;
			// The check comes before writing, so a stream of exactly pLimit bytes is accepted and
			// byte pLimit + 1 throws; a limit of 0 accepts only an empty stream.
			if (count > pLimit) {
				throw new IOException("File size is too large");
			}
			output.write(data);
		}
		return output.toByteArray();
	}

	/**
	 * Tries to find a suitable reader for the given stream. Will first try by input data itself, second by mime type.
	 * Returns null if neither strategy finds a reader.
	 */
	public static ImageReader getImageReader(ImageInputStream pStream, String pMimeType) {
		ImageReader reader = null;
		// Only the first reader found is used; readers are not tried in turn.
		Iterator<ImageReader> iterator = ImageIO.getImageReaders(pStream);
		if (iterator.hasNext()) {
			reader = iterator.next();
		}
		if (reader == null) {
			iterator = ImageIO.getImageReadersByMIMEType(pMimeType);
			if (iterator.hasNext()) {
				reader = iterator.next();
			}
		}
		return reader;
	}

	/**
	 * Returns null when the reader has no matching writer and no writer is registered for the mime
	 * type.
	 */
	public static ImageWriter getImageWriter(ImageReader pReader, String pMimeType) {
		ImageWriter writer = null;
		// Prefer the writer matching the reader, fall back to the mime type
		writer = ImageIO.getImageWriter(pReader);
		if (writer == null) {
			Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(pMimeType);
			if (writers.hasNext()) {
				writer = writers.next();
			}
		}
		return writer;
	}
}
