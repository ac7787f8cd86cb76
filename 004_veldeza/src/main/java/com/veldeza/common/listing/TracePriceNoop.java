/*
 * Stands in for a price trace when nothing should be recorded. A single shared instance, obtained
 * through instance(), ignores every setter and add call. Its getters and format methods return
 * "N/A", and its streams are empty.
 */
package com.veldeza.common.listing;

import java.util.stream.Stream;

public class TracePriceNoop implements TracePrice{

    /**
     * Only one instance is ever created, because the constructor is private.
     */
    private static final TracePriceNoop instance=new TracePriceNoop();

    public static final TracePriceNoop instance(){
        return instance;
    }
    private TracePriceNoop(){

    }


    @Override
    public String getStartPrice() {
        // Setters have no effect here, so the start price, end price and formula are reported as
        // "N/A" at all times.
        return "N/A";
    }

    @Override
    public String getEndPrice() {
        return "N/A";
    }

    @Override
    public String getFormula() {
        return "N/A";
    }

    /**
     * Messages are neither localized nor stored, so the argument values are never formatted.
     */
    @Override
    public void addCriteria(String objectContext, String objectKey, Object... _objectArguments) {

    }

    @Override
    public void addExecution(String objectContext, String objectKey, Object... _objectArguments) {

    }

    @Override
    public String decimalFormat(Double minPrice) {
        return "N/A";
    }

    @Override
    public String fixedFormat(Double decimal) {
        return "N/A";
    }

    @Override
    public Stream<String> getCriteriaStream() {
        // Every stream getter returns a new empty stream, so callers can consume the result of
        // each call once without getting an error.
        return Stream.empty();
    }

    @Override
    public Stream<String> getExecutionStream() {
        return Stream.empty();
    }

    @Override
    public void setStartPrice(String decimalFormat) {
    }

    @Override
    public void addToFormula(String startPrice) {

    }

    @Override
    public void setEndPrice(String decimalFormat) {

    }

    @Override
    public void addComposition(String objectContext, String objectKey, Object... _objectArguments) {

    }

    @Override
    public Stream<String> getCompositionStream() {
        return Stream.empty();
    }

    @Override
    public void addB2B(String objectContext, String objectKey, Object... _objectArguments) {

    }

    @Override
    public Stream<String> getB2BStream(){
        return Stream.empty();
    }
}
