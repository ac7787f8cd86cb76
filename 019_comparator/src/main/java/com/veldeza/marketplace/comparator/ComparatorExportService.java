/*
 * Loads a delimited product feed into a map keyed by its SKU column, and writes such a map back
 * out in the same format, taking every separator, quote and escape setting from the shared
 * ComparatorFileConfg. read pulls characters in fixed-size chunks, cuts them into lines on the
 * line separator and can drop a leading header line. It hands each line to parseLine, which splits
 * the fields (through splitQuoted when quoting is configured), unwraps quoted values and stores
 * the row under its SKU. write walks the map's values in iteration order, emits the configured
 * header and then one line per row, always as UTF-8, and closes the stream when done.
 */
package com.veldeza.marketplace.comparator;

import com.google.common.base.Splitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ComparatorExportService {

	private ComparatorFileConfg comparatorFileConfg;
	private int bufferSize;

	/**
	 * Uses a read buffer of 1024 characters.
	 */
	public ComparatorExportService(ComparatorFileConfg comparatorFileConfg) {
		this(comparatorFileConfg, 1024);
	}

	public ComparatorExportService(ComparatorFileConfg comparatorFileConfg,
			int bufferSize) {
		this.comparatorFileConfg = comparatorFileConfg;
		this.bufferSize = bufferSize;
	}

	private boolean hasAllExpectedHeaders(String existingHeaderLine,
			String expectedColumns) {
		List<String> existingHeadersList = Arrays.asList(existingHeaderLine
				.split(comparatorFileConfg.getFeedFieldSep()));
		List<String> expectedColumnsList = Arrays.asList(expectedColumns
				.split(comparatorFileConfg.getFeedFieldSep()));
		for (String col : expectedColumnsList) {
			if (!existingHeadersList.contains(col))
				return false;
		}
		return true;
	}

	/**
	 * The configured header always ends with the line separator, so that suffix is cut off and the
	 * rest trimmed before a case-insensitive comparison. A line coming from read has already lost
	 * its separator and is compared as it stands.
	 */
	private boolean isExactHeaderMatch(String existingHeaderLine,
			String expectedHeaderLine) {
		String lineSeparator = comparatorFileConfg.getFeedLineSep();
		if (existingHeaderLine.endsWith(lineSeparator)) {
			existingHeaderLine = existingHeaderLine.substring(0,
					existingHeaderLine.length() - lineSeparator.length()).trim();
		}
		if (expectedHeaderLine.endsWith(lineSeparator)) {
			expectedHeaderLine = expectedHeaderLine.substring(0,
					expectedHeaderLine.length() - lineSeparator.length()).trim();
		}
		return existingHeaderLine.equalsIgnoreCase(expectedHeaderLine);
	}

	/**
	 * Rows keep the order in which their SKU first appears, and a later line with the same SKU
	 * replaces the stored fields without moving the entry. Closing the reader also closes the
	 * given stream. Any IOException is rethrown unchecked.
	 */
	public Map<String, List<String>> read(InputStream fileInputStream,
			Charset charset) {
		try(BufferedReader br = new BufferedReader(new InputStreamReader(
				fileInputStream, charset))) {
			Map<String, List<String>> ret = new LinkedHashMap<>();

			final String expectedHeader = this.comparatorFileConfg
					.getFeedHeadersLine();
			final String feedLineSep = this.comparatorFileConfg.getFeedLineSep();

			StringBuilder sb = new StringBuilder();

			char[] buffer = new char[bufferSize];

			for (boolean isFirstChunk = true;;) {
				int read = br.read(buffer);
				if (read <= 0) {
					break;
				}
				sb.append(buffer, 0, read);
				// The builder holds the unfinished tail of the previous chunk plus the new
				// characters, so a line cut across two reads is joined back together here.
				String line = sb.toString();

				List<String> splitted = Splitter.on(feedLineSep)
						.splitToList(line);
				// With no separator seen yet, characters keep accumulating without parsing, so the
				// header check runs on the first chunk that contains a complete line.
				if (splitted.size() == 1) {
					continue;
				}

				int startIndex = 0;
				if (isFirstChunk) {
					isFirstChunk = false;
					if (!expectedHeader.isEmpty()
							&& isExactHeaderMatch(splitted.get(0),
									expectedHeader)) {
						startIndex = 1;
					}
				}
				// The last piece is skipped because it may be a partial line. For example, the
				// text "a;1\nb;" splits into "a;1" and "b;"; only "a;1" is parsed and "b;" is
				// carried into the next round.
				for (int i = startIndex; i < splitted.size() - 1; i++) {
					String lineToParse = splitted.get(i);
					parseLine(lineToParse, ret);
				}

				sb = new StringBuilder();
				sb.append(splitted.get(splitted.size() - 1));
			}
			// last line
			String lineToParse = sb.toString();
			// Whatever remains after the end of input is parsed too. When the input ended with a
			// separator this is an empty string, which parseLine drops because it yields a single
			// field.
			parseLine(lineToParse, ret);

			return ret;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void parseLine(String lineToParse, Map<String, List<String>> ret) {

		final String feedFieldSep = this.comparatorFileConfg.getFeedFieldSep();
		final String feedTextFieldDelimiter = this.comparatorFileConfg
				.getFeedTextFieldDelimiter();
		final String feedEscapeChar = this.comparatorFileConfg
				.getFeedEscapeChar();
		final Integer skuColIdx = this.comparatorFileConfg.getSkuColIdx();

		// Plain splitting is used when either quoting or the field separator is unset; otherwise a
		// separator inside quoted text must not split the field.
		List<String> outLine = feedTextFieldDelimiter.isEmpty()
				|| feedFieldSep.isEmpty() ? Splitter.on(feedFieldSep)
				.splitToList(lineToParse) : splitQuoted(lineToParse,
				feedFieldSep, feedTextFieldDelimiter, feedEscapeChar);
		// Lines with at most one field, such as blank lines, are dropped.
		if (outLine.size() <= 1) {
			return;
		}

		if (!feedTextFieldDelimiter.isEmpty()) {
			// Copied because splitToList returns an unmodifiable list, and fields are replaced in
			// place below.
			outLine = new ArrayList<>(outLine);
			for (int i = 0; i < outLine.size(); i++) {
				String f = outLine.get(i);
				// A field that starts with the delimiter loses its first and last character, and
				// then each escape-plus-delimiter pair becomes a bare delimiter. With delimiter "
				// and escape \, the quoted field "a\"b" becomes a"b.
				if (f.startsWith(feedTextFieldDelimiter) && f.length() >= 2) {
					f = f.substring(1, f.length() - 1);
					outLine.set(i, f);
					while (!feedEscapeChar.isEmpty()
							&& f.contains(feedEscapeChar + feedTextFieldDelimiter)) {
						f = f.replace(feedEscapeChar + feedTextFieldDelimiter,
								feedTextFieldDelimiter);
						outLine.set(i, f);
					}
				}
			}
		}
		// The whole row is stored, SKU column included. Rows too short to reach the SKU index, or
		// with a blank SKU, are skipped.
		if (skuColIdx < outLine.size()) {
			String sku = outLine.get(skuColIdx);
			if (!StringUtils.isBlank(sku)) {
				ret.put(sku, outLine);
			}
		}
	}

	/**
	 * Splits on sep only outside delim-quoted runs, and copies delimiters and escape pairs into
	 * the field text so that parseLine can unwrap them later. With sep ; and delimiter ", the line
	 * "x;y";z gives "x;y" (still quoted) and z. An escape followed by the delimiter counts only
	 * inside quotes and does not end the quoted run. At least one field is always returned, and an
	 * empty line gives one empty field.
	 */
	private static List<String> splitQuoted(String line, String sep,
			String delim, String esc) {
		List<String> fields = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		boolean inQuotes = false;
		int i = 0;
		while (i < line.length()) {
			if (inQuotes && !esc.isEmpty() && line.startsWith(esc + delim, i)) {
				cur.append(esc).append(delim);
				i += esc.length() + delim.length();
			} else if (line.startsWith(delim, i)) {
				inQuotes = !inQuotes;
				cur.append(delim);
				i += delim.length();
			} else if (!inQuotes && line.startsWith(sep, i)) {
				fields.add(cur.toString());
				cur.setLength(0);
				i += sep.length();
			} else {
				cur.append(line.charAt(i));
				i++;
			}
		}
		fields.add(cur.toString());
		return fields;
	}

	/**
	 * Only the map values are written, in the map's iteration order, so a map returned by read is
	 * written back in input order. The keys are not output.
	 */
	public void write(Map<String, List<String>> toPublish, OutputStream outputStream) {
		try {
			String feedHeadersLine = this.comparatorFileConfg
					.getFeedHeadersLine();
			String feedLineSep = this.comparatorFileConfg.getFeedLineSep();
			String feedFieldSep = this.comparatorFileConfg.getFeedFieldSep();
			String feedTextFieldDelimiter = this.comparatorFileConfg
					.getFeedTextFieldDelimiter();
			String feedEscapeChar = this.comparatorFileConfg.getFeedEscapeChar();

			// An empty configured header writes nothing.
			outputStream.write(feedHeadersLine.getBytes(StandardCharsets.UTF_8));

			for (List<String> fields : toPublish.values()) {
				// Line separators are removed from each field so that a value can never break a
				// row. With quoting, each field is wrapped in the delimiter and any inner
				// delimiter gets the escape prefix; for example, a"b becomes "a\"b" with delimiter
				// " and escape \.
				if (!feedTextFieldDelimiter.isEmpty()) {
					boolean first = true;
					for (String f : fields) {
						f = f.replace(feedLineSep, "");
						String myField = f.replace(feedTextFieldDelimiter,
								feedEscapeChar + feedTextFieldDelimiter);
						if (first) {
							outputStream
									.write(feedTextFieldDelimiter
											.getBytes(StandardCharsets.UTF_8));
							outputStream.write(myField
									.getBytes(StandardCharsets.UTF_8));
							outputStream
									.write(feedTextFieldDelimiter
											.getBytes(StandardCharsets.UTF_8));
							first = false;
						} else {
							outputStream.write(feedFieldSep
									.getBytes(StandardCharsets.UTF_8));
							outputStream
									.write(feedTextFieldDelimiter
											.getBytes(StandardCharsets.UTF_8));
							outputStream.write(myField
									.getBytes(StandardCharsets.UTF_8));
							outputStream
									.write(feedTextFieldDelimiter
											.getBytes(StandardCharsets.UTF_8));
						}
					}
				} else {
					boolean first = true;
					for (String f : fields) {
						f = f.replace(feedLineSep, "");
						if (first) {
							outputStream.write(f
									.getBytes(StandardCharsets.UTF_8));
							first = false;
						} else {
							outputStream.write(feedFieldSep
									.getBytes(StandardCharsets.UTF_8));
							outputStream.write(f
									.getBytes(StandardCharsets.UTF_8));
						}
					}
				}

				// Each row, including the last, ends with the line separator.
				outputStream.write(feedLineSep.getBytes(StandardCharsets.UTF_8));
			}
			// The stream is closed after the last row has been written, so callers cannot write to
			// it afterwards.
			outputStream.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
