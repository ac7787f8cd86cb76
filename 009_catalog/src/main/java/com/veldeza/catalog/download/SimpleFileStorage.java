/*
 * Writes content to a new temporary file and passes its path to the callback. The file is deleted
 * in a finally block whether or not the callback threw, and a failed delete is only logged.
 */
package com.veldeza.catalog.download;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleFileStorage implements FileStorage {
	private static final Logger logger = LoggerFactory.getLogger(SimpleFileStorage.class);

	@Override
	public void consume(final InputStream content,  final Consumer<Path> pathConsumer) {
		// Stays null until the file is created, so the finally block skips deletion when creating
		// the file failed.
		Path tmpFile = null;
		try {
			tmpFile = Files.createTempFile("SimpleFileStorage", ".tmp");
			// REPLACE_EXISTING is needed because createTempFile has already created the file, and
			// Files.copy would otherwise fail with FileAlreadyExistsException.
			Files.copy(content, tmpFile, StandardCopyOption.REPLACE_EXISTING);
			pathConsumer.accept(tmpFile);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to consume content", e);
		} finally {

			if (tmpFile != null && Files.exists(tmpFile)) {
				try {
					Files.delete(tmpFile);
				} catch (Exception e) {
					logger.warn("unable to delete tmpFile " + tmpFile.toAbsolutePath(), e);
				}
			}
		}
	}

	@Override
	public void writeAndConsume(final Consumer<OutputStream> osConsumer, final Consumer<Path> pathConsumer) {
		Path tmpFile = null;
		try {
			tmpFile = Files.createTempFile("SimpleFileStorage", ".tmp");
			// The output stream is closed before the callback runs, so the callback sees
			// everything the writer produced.
			try (final FileOutputStream fos = new FileOutputStream(tmpFile.toFile())) {
				osConsumer.accept(fos);
			}
			pathConsumer.accept(tmpFile);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to consume content", e);
		} finally {

			if (tmpFile != null && tmpFile.toFile().exists()) {
				try {
					tmpFile.toFile().delete();
				} catch (Exception e) {
					logger.warn("unable to delete tmpFile " + tmpFile.toAbsolutePath(), e);
				}
			}
		}
	}
}
