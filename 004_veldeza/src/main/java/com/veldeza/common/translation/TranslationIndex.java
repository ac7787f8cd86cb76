/*
 * Value used to look up translations, made of a cleaned key and a context. equals and hashCode
 * both use the two fields, so instances can serve as map keys.
 */
package com.veldeza.common.translation;

import java.util.Objects;

public class TranslationIndex {

	private final String key;

	private final String context;

	public TranslationIndex(String _key, String context) {
		// Removes HTML comments, raw or entity-escaped, non-greedily and trims the ends: "<!--
		// note --> Save " becomes "Save".
		this.key = _key
				.replaceAll("<!--.*?-->", "")
				.trim()
				.replaceAll("&lt;!--.*?--&gt;", "")
				.trim();

		this.context = context;
	}

	public String getKey() {
		return key;
	}

	public String getContext() {
		return context;
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, context);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TranslationIndex)) {
			return false;
		}
		TranslationIndex ext = TranslationIndex.class.cast(obj);
		return Objects.equals(key, ext.key) && Objects.equals(context, ext.context);
	}
	
}
