/*
 * Courier exception that can also carry per-field error messages, read back by key with a
 * fallback.
 */
package com.veldeza.courier.qapla.exceptions;

import com.veldeza.courier.CourierException;

import java.util.Map;
import java.util.Objects;

public class QaplaException extends CourierException {
    
    private Map<String, String> mapErrors;

    public QaplaException(String code, String context, String message) {
        super(code, context, message);
    }

    public QaplaException(String code, String context, String message, Map<String, String> mapErrors) {
        this(code, context, message);
        this.mapErrors = mapErrors;
    }

    public Map<String, String> getMapErrors() {
        return mapErrors;
    }

    /**
     * Returns the default when the map is absent or lacks the key; otherwise prefixes the stored
     * message, so key "weight" mapped to "required" gives "#QAPLA ERROR# : required".
     */
    public String getErrorByKey(String key, String defaultValue) {
        return Objects.nonNull(getMapErrors())&&getMapErrors().containsKey(key)?"#QAPLA ERROR# : " + getMapErrors().get(key):defaultValue;
    }
}
