/*
 * Adapts the Jakarta @NotNull annotation to this engine: a value passes when unwrap returns
 * non-null, and the annotation's own message is reported.
 */
package com.veldeza.common.annotation;

import jakarta.validation.constraints.NotNull;

public class NotNullValidator implements FieldValidator<NotNull> {

    @Override
    public boolean isValid(Object value, NotNull annotation, DtoValidationContext context) {
        return unwrap(value) != null;
    }

    @Override
    public String getMessage(NotNull annotation) {
        return annotation.message();
    }
}
