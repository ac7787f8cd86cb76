/*
 * Turns content into a file path handed to a callback, either by copying a stream or from what the
 * caller writes.
 */
package com.veldeza.catalog.download;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.function.Consumer;

public interface FileStorage {
	void consume(final InputStream content, final Consumer<Path> pathConsumer);

	void writeAndConsume(final Consumer<OutputStream> osConsumer, final Consumer<Path> pathConsumer);
}
