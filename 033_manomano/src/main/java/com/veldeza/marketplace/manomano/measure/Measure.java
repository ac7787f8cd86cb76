package com.veldeza.marketplace.manomano.measure;

import java.util.Optional;

/**
 * Value found for a ManoMano attribute column, with the product attribute it came from, the raw
 * value read there and, when something is wrong, a warning message.
 */
public record Measure<T>(T value, String sr_attribute_source, String original_value, Optional<String> message) {

    /**
     * A found value carries no message.
     */
    public static <T> Measure<T> of(T value, String sr_attribute_source, String original_value) {
        return new Measure<>(value, sr_attribute_source, original_value, Optional.empty());
    }

    /**
     * A missing value has an empty source and a null original value, and asValue gives "" for it.
     */
    public static <T> Measure<T> missing(String message) {
        return new Measure<>(null, "", null, Optional.of(message));
    }

    /**
     * The text written in the feed cell: "" when no value was found.
     */
    public String asValue() {
        return value == null ? "" : value.toString();
    }
}
