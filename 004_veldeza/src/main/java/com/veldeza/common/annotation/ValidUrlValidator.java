/*
 * Accepts an absolute http or https URI with a non-empty host, and leaves null or blank values for
 * other checks to reject.
 */
package com.veldeza.common.annotation;

import java.net.URI;
import java.net.URISyntaxException;

public class ValidUrlValidator implements FieldValidator<ValidUrl> {

    @Override
    public boolean isValid(Object value, ValidUrl annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        // Null and blank count as valid, like SafeHtml; pair with NonBlank to require a value.
        if (unwrapped == null)
            return true;
        if (unwrapped instanceof String str) {
            String input = str.trim();
            if (input.isEmpty())
                return true;
            try {
                URI uri = new URI(input);
                String scheme = uri.getScheme();
                // The scheme is compared without regard to case; "http:/path" parses but has no
                // host, so it fails.
                return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                        && uri.getHost() != null && !uri.getHost().isEmpty();
            } catch (URISyntaxException e) {
                return false;
            }
        }
        // Values that are not strings, such as numbers, are always rejected.
        return false;
    }

    @Override
    public String getMessage(ValidUrl annotation) {
        return annotation.message();
    }
}
