/*
 * Accepts plain text: null, empty and whitespace-only strings pass, other strings must pass three
 * checks in order, and non-string values fail.
 */
package com.veldeza.common.annotation;

import java.util.regex.Pattern;

public class ValidTextValidator implements FieldValidator<ValidText> {

    /**
     * Allows only letters, digits, punctuation, space separators and symbols. Tabs, line breaks
     * and other control characters make the whole match fail.
     */
    private static final Pattern SIMPLE_TEXT_PATTERN = Pattern.compile("^[\\p{L}\\p{N}\\p{P}\\p{Zs}\\p{S}]*$");

    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]+>");

    @Override
    public boolean isValid(Object value, ValidText annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        if (unwrapped == null)
            return true;

        if (unwrapped instanceof String str) {
            String input = str;
            input = input.trim();
            if (input.isEmpty())
                return true;

            // 1. Controllo Pattern Base (Caratteri consentiti)
            if (!SIMPLE_TEXT_PATTERN.matcher(input).matches()) {
                return false;
            }

            // 2. Blocca qualsiasi tag HTML (anche quelli "innocui" come <b>)
            if (HTML_TAG_PATTERN.matcher(input).find()) {
                return false;
            }

            // 3. Controllo XSS semplice (case insensitive)
            input = input.toLowerCase();

            // Matched as a substring after lowercasing, so "SCRIPT" or "myScript" anywhere in the
            // trimmed text fails.
            if (input.contains("script")) {
                return false;
            }
            return true;
        }

        return false;
    }

    @Override
    public String getMessage(ValidText annotation) {
        return annotation.message();
    }
}
