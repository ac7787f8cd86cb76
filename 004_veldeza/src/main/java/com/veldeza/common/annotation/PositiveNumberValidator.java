/*
 * Requires a number greater than zero, but only in creation runs.
 */
package com.veldeza.common.annotation;

public class PositiveNumberValidator implements FieldValidator<PositiveNumber> {

    @Override
    public boolean isValid(Object value, PositiveNumber annotation, DtoValidationContext context) {
        // Any context without OnCreate, such as update(), passes every value unchecked.
        if (!context.getGroups().contains(OnCreate.class))
            return true;
        Object unwrapped = unwrap(value);
        if (unwrapped == null)
            return false;
        if (unwrapped instanceof Number number) {
            // Compared as a double, so 0.5 passes while 0 and -1 fail. Null and non-numbers also
            // fail.
            return number.doubleValue() > 0;
        }
        return false;
    }

    @Override
    public String getMessage(PositiveNumber annotation) {
        return annotation.message();
    }
}
