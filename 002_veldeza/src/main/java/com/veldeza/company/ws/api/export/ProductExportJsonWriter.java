/*
 * Writes the export as one JSON array. The header opens it, each row adds one object whose keys
 * follow cfg.fields() in order, and the footer closes it. Commas are placed using the row number
 * that ProductExportApi passes in.
 */
package com.veldeza.company.ws.api.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.veldeza.common.model.db.company.Product;

import java.io.IOException;
import java.io.Writer;

/**
 * A JSON array with one object per product, holding the requested fields in order; dates are ISO
 * 8601 text.
 */
public class ProductExportJsonWriter implements ExportWriter<Product, ProductExportConfig> {

	/**
	 * A mapper of its own, so dates come out as text instead of epoch numbers.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
			.setDateFormat(new StdDateFormat());

	@Override
	public void writeHeader(Writer writer, ProductExportConfig cfg) throws IOException {
		writer.write("[");
	}

	@Override
	public void writeRow(Writer writer, Product item, ProductExportConfig cfg, long rowNum) throws IOException {
		ObjectNode node = mapper.createObjectNode();
		for (String f : cfg.fields()) {
			// A null getter result becomes JSON null, so the key is still present.
			node.set(f, mapper.valueToTree(cfg.valueOf(item, f)));
		}
		// The comma goes before every object except the one at row 0; an export with no rows is
		// written as [].
		if (rowNum > 0) {
			writer.write(",");
		}
		writer.write(mapper.writeValueAsString(node));
	}

	@Override
	public void writeFooter(Writer writer, ProductExportConfig cfg) throws IOException {
		writer.write("]");
	}
}
