/*
 * Maps a requested format string to one of two product export writers. It also derives the
 * matching file extension and content type from the writer's concrete type. CSV is the fallback
 * for any format that is not recognised.
 */
package com.veldeza.company.ws.api.export;

import com.veldeza.common.model.db.company.Product;

public final class ProductExportWriterDispatcher {
	private final ExportWriter<Product, ProductExportConfig> csvWriter = new ProductExportCSVWriter();
	private final ExportWriter<Product, ProductExportConfig> json = new ProductExportJsonWriter();

	/**
	 * The match is a case-insensitive substring test, so "application/json", "JSON" or "text/json"
	 * all pick JSON. The JSON test runs first, so a format string containing both "json" and "csv"
	 * also gets JSON. A null, blank or unknown format falls through to CSV.
	 */
	public ExportWriter<Product, ProductExportConfig> select(String format) {
		if (format == null || format.isBlank()) return csvWriter;
		var f = format.toLowerCase();

		if (f.contains("json")) return json;
		if (f.contains("csv") || f.contains("text/plain")) return csvWriter;

		return csvWriter; // default to CSV
	}

	/**
	 * The extension is chosen by the writer's class, so any writer other than
	 * ProductExportJsonWriter, including a new one, gets "csv".
	 */
	public String resolveExtension(ExportWriter<Product, ProductExportConfig> w) {
		if (w instanceof ProductExportJsonWriter) return "json";
		else return "csv";
	}

	public String resolveContentType(ExportWriter<Product, ProductExportConfig> w) {
		if (w instanceof ProductExportJsonWriter) return "application/json;charset=UTF-8";
		else return "application/csv;charset=UTF-8";
	}
}
