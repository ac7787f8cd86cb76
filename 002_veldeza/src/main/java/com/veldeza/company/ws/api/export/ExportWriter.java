package com.veldeza.company.ws.api.export;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an export of items T in one format: a header, one entry per item (rowNum counts from 0)
 * and a footer.
 */
public interface ExportWriter<T, C> {

	void writeHeader(Writer writer, C cfg) throws IOException;

	/**
	 * rowNum lets a writer place separators, e.g. a comma before every entry but the first.
	 */
	void writeRow(Writer writer, T item, C cfg, long rowNum) throws IOException;

	void writeFooter(Writer writer, C cfg) throws IOException;
}
