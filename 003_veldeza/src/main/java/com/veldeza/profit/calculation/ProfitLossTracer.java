/*
 * Collects an ordered list of trace messages. Each addTrace overload packs up to six key/value
 * pairs into a map. localizeMessage then turns the values into strings, with numbers going through
 * the shared decimal format, and passes them with the message key and
 * CommonCore.TRANSLATION_CONTEXT to CommonUtils.jsonLocalizedMessage. The returned text is
 * appended, so the list keeps call order. format applies the same number formatting for callers
 * outside the trace.
 */
package com.veldeza.profit.calculation;

import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ProfitLossTracer {

    /**
     * Keeps the integer part and at most four fraction digits, dropping trailing zeros and adding
     * no grouping separators, e.g. 1234.56789 gives "1234.5679" and 10 gives "10".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.####");

    private final List<String> trace;

    public ProfitLossTracer() {
        this.trace = new ArrayList<>();
    }

    public void addTrace(String message) {
        // With no arguments the map is empty, so the localizer receives an empty argument array.
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, Map.of());
        addTraceWithoutLocalization(newMessage);
    }

    /**
     * Values may be null and are then traced as empty text; every key passed here must be
     * distinct and non-null.
     */
    public void addTrace(String message, String k1, Object v1) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, args(k1, v1));
        addTraceWithoutLocalization(newMessage);
    }

    public void addTrace(String message, String k1, Object v1, String k2, Object v2) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, args(k1, v1, k2, v2));
        addTraceWithoutLocalization(newMessage);
    }

    public void addTrace(String message, String k1, Object v1, String k2, Object v2, String k3, Object v3) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, args(k1, v1, k2, v2, k3, v3));
        addTraceWithoutLocalization(newMessage);
    }

    public void addTrace(String message, String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, args(k1, v1, k2, v2, k3, v3, k4, v4));
        addTraceWithoutLocalization(newMessage);
    }

    public void addTrace(String message, String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4,
            String k5, Object v5) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message, args(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5));
        addTraceWithoutLocalization(newMessage);
    }

    public void addTrace(String message, String k1, Object v1, String k2, Object v2, String k3, Object v3, String k4, Object v4,
            String k5, Object v5, String k6, Object v6) {
        String newMessage = localizeMessage(CommonCore.TRANSLATION_CONTEXT, message,
                args(k1, v1, k2, v2, k3, v3, k4, v4, k5, v5, k6, v6));
        addTraceWithoutLocalization(newMessage);
    }

    /**
     * Reads the varargs as alternating key, value; the overloads always pass complete pairs, so
     * the index i + 1 stays in range. A repeated key would keep only the last value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private void addTraceWithoutLocalization(String message) {
        this.trace.add(message);
    }

    public List<String> getTrace() {
        // Hands out the backing list itself rather than a copy, so messages added later also
        // appear in a list obtained earlier.
        return this.trace;
    }

    /**
     * Flattens the arguments into alternating key/value strings, e.g. {"fee": 2.50} becomes
     * ["fee", "2.5"]. The map gives no iteration order, so pairs are not in call order; only the
     * pairing holds.
     */
    private String localizeMessage(String objectContext, String objectKey, Map<String, Object> map) {
        String[] objectArguments = map.entrySet()
                .stream()
                .flatMap(e -> {
                    String sv = null;
                    Object v = e.getValue();
                    if (v == null) {
                        sv = "";
                    } else if (v instanceof String) {
                        sv = (String) v;
                    } else if (v instanceof Number) {
                        // Numbers use the shared pattern, so an Integer 7 becomes "7" and a
                        // BigDecimal 2.50 becomes "2.5"; other objects fall back to toString.
                        sv = decimalFormat.format(v);
                    } else {
                        sv = v.toString();
                    }
                    return Stream.of(e.getKey(), sv);
                })
                .toArray(String[]::new);
        // Whatever text this call returns is stored in the trace unchanged.
        return CommonUtils.jsonLocalizedMessage(objectContext, objectKey, objectArguments);
    }

    public String format(BigDecimal discountSiteSr) {
        // Uses the same pattern as traced numbers, so a value printed here matches its traced
        // form, e.g. 12.300 gives "12.3".
        return decimalFormat.format(discountSiteSr);
    }

}
