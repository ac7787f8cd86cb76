/*
 * Adds a locale and a fallback message to the index. equals and hashCode still use only key and
 * context, so keys that differ only in locale compare equal.
 */
package com.veldeza.common.translation;

import java.util.Locale;

public class TranslationKey extends TranslationIndex {

	private final Locale locale;
	
	private final String defaultMessage;
	
	public TranslationKey(String key, String context, Locale locale, String defaultMessage) {
		super(key, context);
		this.locale = locale;
		this.defaultMessage = defaultMessage;
	}

	public Locale getLocale() {
		return locale;
	}

	public String getDefaultMessage() {
		return defaultMessage;
	}
	
	
}
