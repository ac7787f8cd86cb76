/*
 * Records how a listing price is worked out: the start and end price, a formula string built by
 * appending pieces, and four lists of messages for criteria, execution, composition and B2B steps.
 * Implementations either keep all of this or discard it.
 */
package com.veldeza.common.listing;

import java.util.stream.Stream;

public interface TracePrice {

    String getStartPrice();
    String getEndPrice();
    String getFormula();
    void addCriteria(String objectContext, String objectKey, Object... _objectArguments);
    void addExecution(String objectContext, String objectKey, Object... _objectArguments);
    void addComposition(String objectContext, String objectKey, Object... _objectArguments);
    void addB2B(String objectContext, String objectKey, Object... _objectArguments);
    Stream<String> getCriteriaStream();
    Stream<String> getExecutionStream();
    Stream<String> getCompositionStream();
    Stream<String> getB2BStream();
    /**
     * Turns a price into display text for the trace; each implementation chooses the text for a
     * null price.
     */
    String decimalFormat(Double minPrice);

    String fixedFormat(Double decimal);

    void setStartPrice(String decimalFormat);
    void addToFormula(String startPrice);
    void setEndPrice(String decimalFormat);
}
