/*
 * Accepts values that HtmlSanitizationUtils deems safe and builds a message naming any disallowed
 * tags it finds.
 */
package com.veldeza.common.annotation;

import com.veldeza.common.utils.HtmlSanitizationUtils;

import java.util.Set;

public class SafeHtmlValidator implements FieldValidator<SafeHtml> {

    @Override
    public String getMessage(SafeHtml annotation) {
        return annotation.message();
    }

    /**
     * Overrides the two-argument message form that the engine calls. When the value is a non-empty
     * string with invalid tags, it appends that tag set to the annotation message.
     */
    @Override
    public String getMessage(SafeHtml annotation, Object value) {
        Object unwrapped = unwrap(value);
        if (unwrapped instanceof String str && !str.isEmpty()) {
            Set<String> invalidTags = HtmlSanitizationUtils.getInvalidTags(str);
            if (!invalidTags.isEmpty()) {
                return annotation.message() + " Tag non ammessi: " + invalidTags;
            }
        }
        return annotation.message();
    }

    @Override
    public boolean isValid(Object value, SafeHtml annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        // Null and empty strings pass, so the field is optional. Non-string values fail.
        if (unwrapped == null)
            return true;

        if (unwrapped instanceof String str) {
            if (str.isEmpty())
                return true;
            return HtmlSanitizationUtils.isHtmlSafe(str);
        }
        return false;
    }

}
