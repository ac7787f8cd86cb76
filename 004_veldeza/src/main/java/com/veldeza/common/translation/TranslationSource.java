/*
 * Pairs a translation key with an optional pattern and renders that pattern in three ways: named
 * "{name}" placeholders from a map, positional MessageFormat arguments, or text replacement driven
 * by a JSON object's fields. If the pattern is absent or rendering throws, each way falls back to
 * the default message when it is non-empty, and otherwise to the key followed by the arguments.
 */
package com.veldeza.common.translation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationSource extends TranslationKey {

	private static final Logger logger = LoggerFactory.getLogger(TranslationSource.class);

	private final Optional<String> translationSource;

	public TranslationSource(TranslationKey translationKey, Optional<String> m) {
		super(translationKey.getKey(), translationKey.getContext(), translationKey.getLocale(), translationKey.getDefaultMessage());
		this.translationSource = m;
	}

	public String translate(Map<String, Object> args) {
		if (this.translationSource.isPresent()) {
			String m = this.translationSource.get();
			try {
				// "Hi {name}" with name=World gives "Hi World"; names that are not in the map stay
				// as written.
				StrSubstitutor sub = new StrSubstitutor(args, "{", "}");
				return sub.replace(m);
			} catch (Exception e) {
				logger.error("Unable to translate {} {} {} with translationSource \"{}\" \"{}\""
						, getKey(), getContext(), getLocale(), m, args, e);
			}
		}

		if (!Strings.isNullOrEmpty(getDefaultMessage())) {
			return getDefaultMessage();
		}

		// Last resort, for example "greeting {name=World}".
		return getKey() + " " + (args != null ? args.toString() : "");
	}

	public String translate(Object[] args) {
		if (this.translationSource.isPresent()) {
			String m = this.translationSource.get();
			try {
				// Every run of apostrophes becomes a doubled apostrophe, which MessageFormat
				// prints as one literal quote: "it's {0}" with "x" gives "it's x". As a result,
				// quotes can no longer escape braces.
				return MessageFormat.format(m.replaceAll("[']+", "''"), args);
			} catch (Exception e) {
				logger.error("Unable to translate {} {} {} with translationSource \"{}\" \"{}\""
						, getKey(), getContext(), getLocale(), m, args, e);
			}
		}
		if (!Strings.isNullOrEmpty(getDefaultMessage())) {
			return getDefaultMessage();
		}
		// Last resort, for example "greeting [5, x]".
		return getKey() + " " + (args != null ? Arrays.toString(args) : "");
	}

	public String translate(JsonNode data) {
		if (this.translationSource.isPresent()) {
			String m = this.translationSource.get();
			try {

				ObjectMapper mapper = new ObjectMapper();
				// Each JSON field name is used as a regex and every match in the pattern is
				// replaced by the field's text. Regex-special characters in the value are
				// backslash-escaped so they come out literally; "Hello NAME" with NAME="a.b" gives
				// "Hello a.b". A null field value throws inside the loop and leads to the
				// fallback.
				HashMap<String, Object> args = mapper.convertValue(data, HashMap.class);

				String message = getKey();

				logger.trace("Message: [{}]", m);
				logger.trace("Args: [{}]", args);

				for (String k : args.keySet()) {
					m = m.replaceAll(k, args.get(k).toString()
							.replaceAll("[\\<\\(\\[\\{\\\\\\^\\-\\=\\$\\!\\|\\]\\}\\)\u200c\u200b\\?\\*\\+\\.\\>]", "\\\\$0")
					);
				}

				message = m;

				logger.trace("Translated: [{}]", message);

				return message;
			} catch (Exception e) {
				logger.error("Unable to translate {} {} {} with translationSource \"{}\" \"{}\""
						, getKey(), getContext(), getLocale(), m, data, e);
			}
		}
		if (!Strings.isNullOrEmpty(getDefaultMessage())) {
			return getDefaultMessage();
		}
		return getKey() + " " + (data != null ? data.toString() : "");
	}
}
