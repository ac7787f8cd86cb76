/*
 * Holds the immutable format settings of a feed: the line and field separators, an optional text
 * delimiter and escape, an optional header line, and the index of the SKU column. Instances come
 * only from Builder, whose defaults are a newline, a semicolon, no quoting, no header and column
 * 0. builderFrom starts a builder from an existing config so that a changed copy can be made.
 */
package com.veldeza.marketplace.comparator;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

public class ComparatorFileConfg {
	private final String feedLineSep;
	private final String feedFieldSep;
	private final String feedTextFieldDelimiter;
	private final String feedEscapeChar;
	private final String feedHeadersLine;
	private final Integer skuColIdx;

	private ComparatorFileConfg(Builder builder) {
		feedLineSep = builder.feedLineSep;
		feedFieldSep = builder.feedFieldSep;
		feedTextFieldDelimiter = builder.feedTextFieldDelimiter;
		feedEscapeChar = builder.feedEscapeChar;
		// The header is normalised so that it is either empty or ends with the line separator; for
		// example, "sku;price" with separator "\n" becomes "sku;price\n". The export service
		// writes it unchanged and strips that suffix when matching it against input.
		if (Strings.isNullOrEmpty(builder.feedHeadersLine)) {
			feedHeadersLine ="";
		} else if (builder.feedHeadersLine.endsWith(feedLineSep)) {
			feedHeadersLine = builder.feedHeadersLine;
		} else {
			feedHeadersLine = builder.feedHeadersLine + feedLineSep;
		}
		skuColIdx = builder.skuColIdx;
	}

	public String getFeedEscapeChar() {
		return feedEscapeChar;
	}

	public String getFeedFieldSep() {
		return feedFieldSep;
	}

	public String getFeedHeadersLine() {
		return feedHeadersLine;
	}

	public String getFeedLineSep() {
		return feedLineSep;
	}

	public String getFeedTextFieldDelimiter() {
		return feedTextFieldDelimiter;
	}
	
	public Integer getSkuColIdx() {
		return skuColIdx;
	}

	/**
	 * The copied header is already normalised, so rebuilding with the same line separator leaves
	 * it as it is.
	 */
	public static Builder builderFrom(ComparatorFileConfg config) {
		return new Builder(config);
	}

	public static final class Builder {
		private String feedLineSep = "\n";
		private String feedFieldSep = ";";
		private String feedTextFieldDelimiter = "";
		private String feedEscapeChar = "";
		private String feedHeadersLine = "";
		private Integer skuColIdx = 0;

		public Builder() {
		}
		
		private Builder(ComparatorFileConfg config) {
			feedLineSep = config.feedLineSep;
			feedFieldSep = config.feedFieldSep;
			feedTextFieldDelimiter = config.feedTextFieldDelimiter;
			feedEscapeChar = config.feedEscapeChar;
			feedHeadersLine = config.feedHeadersLine;
			skuColIdx = config.skuColIdx;
		}
		
		/**
		 * A separator ending in "\n" or "\r" is kept as given, which also covers "\r\n". Any other
		 * value gets "\n" appended, so "|" becomes "|\n".
		 */
		public Builder withFeedLineSep(String _feedLineSep) {
			if (_feedLineSep.endsWith("\n")) {
				feedLineSep = _feedLineSep;
				return this;
			} else if (_feedLineSep.endsWith("\r")) {
				feedLineSep = _feedLineSep;
				return this;
			} else if (_feedLineSep.endsWith("\r\n")) {
				feedLineSep = _feedLineSep;
				return this;
			}
			feedLineSep = _feedLineSep + "\n";
			return this;
		}

		public Builder withFeedFieldSep(String _feedFieldSep) {
			feedFieldSep = _feedFieldSep;
			return this;
		}

		public Builder withFeedTextFieldDelimiter(String _feedTextFieldDelimiter) {
			feedTextFieldDelimiter = _feedTextFieldDelimiter;
			return this;
		}

		public Builder withFeedEscapeChar(String _feedEscapeChar) {
			feedEscapeChar = _feedEscapeChar;
			return this;
		}

		public Builder withFeedHeadersLine(String _feedHeadersLine) {
			feedHeadersLine = _feedHeadersLine;
			return this;
		}
		
		public Builder withSkuColIdx(Integer _skuColIdx) {
			skuColIdx = _skuColIdx;
			return this;
		}
		
		public ComparatorFileConfg build() {
			return new ComparatorFileConfg(this);
		}
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(ComparatorFileConfg.class)
		.add("feedLineSep",feedLineSep)
		.add("feedFieldSep",feedFieldSep)
		.add("feedTextFieldDelimiter",feedTextFieldDelimiter)
		.add("feedEscapeChar",feedEscapeChar)
		.add("feedHeadersLine",feedHeadersLine)
		.add("skuColIdx",skuColIdx)
		.toString();
	}
}
