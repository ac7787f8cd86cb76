/*
 * Accepts only a String that is non-empty after trim(). Null, non-string values and "   " all
 * fail, while " a " passes.
 */
package com.veldeza.common.annotation;

public class NonBlankValidator implements FieldValidator<NonBlank> {

    @Override
    public boolean isValid(Object value, NonBlank annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        if (unwrapped instanceof String str) {
            return !str.trim().isEmpty();
        }
        return false;
    }

    @Override
    public String getMessage(NonBlank annotation) {
        return annotation.message();
    }
}
