/*
 * Passes only when the unwrapped value is a Long. Null, an Integer and a numeric String such as
 * "5" all fail.
 */
package com.veldeza.common.annotation;

public class ValidLongValidator implements FieldValidator<ValidLong> {

    @Override
    public boolean isValid(Object value, ValidLong annotation, DtoValidationContext context) {
        Object unwrapped = unwrap(value);
        if (unwrapped == null)
            return false;
        return unwrapped instanceof Long;
    }

    @Override
    public String getMessage(ValidLong annotation) {
        return annotation.message();
    }
}
