package com.veldeza.company.ws.api.export;

import com.veldeza.common.model.db.company.Product;

import java.io.IOException;
import java.io.Writer;

/**
 * Delimited text: the field names, then one line per product. Each line starts with the row
 * separator; separators and line breaks are stripped from text values, the text qualifier (if any)
 * wraps every value and is doubled inside it. Null values are written empty.
 */
public class ProductExportCSVWriter implements ExportWriter<Product, ProductExportConfig> {

	@Override
	public void writeHeader(Writer writer, ProductExportConfig cfg) throws IOException {
		// No row separator after the header. Each row writes one before itself, so the file ends
		// without a trailing one.
		writer.write(String.join(cfg.fieldSeparator(), cfg.fields()));
	}

	@Override
	public void writeRow(Writer writer, Product item, ProductExportConfig cfg, long rowNum) throws IOException {
		writer.write(cfg.rowSeparator());
		String qlf = cfg.textQualifier();
		boolean first = true;
		for (String f : cfg.fields()) {
			Object object = cfg.valueOf(item, f);
			String v;
			if (object == null) {
				v = "";
			} else if (object instanceof String s) {
				// Only String values are cleaned: with separator | the text a|b, then a line
				// break, then c becomes abc.
				v = s.replace(cfg.fieldSeparator(), "").replace(cfg.rowSeparator(), "").replace("\n", "").replace("\r", "");
			} else {
				v = object.toString();
			}
			if (!first) {
				writer.write(cfg.fieldSeparator());
			}
			first = false;
			if (qlf.length() > 0) {
				// With qualifier " the value 5" is written as "5""".
				writer.write(qlf + v.replace(qlf, qlf + qlf) + qlf);
			} else {
				writer.write(v);
			}
		}
	}

	@Override
	public void writeFooter(Writer writer, ProductExportConfig cfg) throws IOException {
	}
}
