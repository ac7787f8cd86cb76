/*
 * Keeps a full price trace in memory. Each add method builds a localized JSON message from a
 * context, a key and arguments, and appends it to one of four lists, which are read back as
 * streams in insertion order. Numbers are shown with up to four decimals in messages and through
 * decimalFormat, and with exactly two decimals through fixedFormat. An instance holds mutable
 * state, so each price calculation needs its own.
 */
package com.veldeza.common.listing;

import com.veldeza.common.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

public class TracePriceImpl implements TracePrice {
    /**
     * Shows up to four fractional digits with trailing zeros dropped, so 12.5 gives "12.5" and
     * 3.14159 gives "3.1416".
     */
    private final DecimalFormat decimalFormat=new DecimalFormat("0.####");
    /**
     * Always shows two fractional digits, so 12.5 gives "12.50" and 7 gives "7.00".
     */
    private final DecimalFormat fixedFormat=new DecimalFormat("0.00");
    /**
     * The start price, end price and formula default to empty strings, so a getter called before
     * any setter returns "" rather than null.
     */
    private String startPrice="";
    private String endPrice="";
    private String formula="";
    private final List<String> criteria=new ArrayList<>();
    private final List<String> execution=new ArrayList<>();
    private final List<String> composition=new ArrayList<>();
    private final List<String> b2b=new ArrayList<>();

    @Override
    public void setStartPrice(String startPrice){
        this.startPrice=startPrice;
    }

    @Override
    public String getStartPrice() {
        return startPrice;
    }

    @Override
    public void addToFormula(String toAppend){
        // Pieces are joined with no separator, so the formula reads correctly only if callers
        // append them in calculation order.
        formula+=toAppend;
    }

    @Override
    public String getEndPrice(){
        return endPrice;
    }

    @Override
    public void setEndPrice(String endPrice){
        this.endPrice=endPrice;
    }

    @Override
    public String getFormula(){
        return formula;
    }

    @Override
    public String decimalFormat(Double decimal){
        // A null price gives an empty string instead of throwing from DecimalFormat.
        if(decimal==null){
            return "";
        }
        return decimalFormat.format(decimal);
    }

    @Override
    public String fixedFormat(Double decimal){
        if(decimal==null){
            return "";
        }
        return fixedFormat.format(decimal);
    }


    private void addCriteria(String newCriteria){
        criteria.add(newCriteria);
    }

    private void addComposition(String newComposition){
        composition.add(newComposition);
    }

    @Override
    public void addCriteria(String objectContext, String objectKey, Object... _objectArguments) {
        String newMessage=localizeMessage(objectContext, objectKey, _objectArguments);
        addCriteria(newMessage);
    }

    @Override
    public void addComposition(String objectContext, String objectKey, Object... _objectArguments) {
        String newMessage=localizeMessage(objectContext, objectKey, _objectArguments);
        addComposition(newMessage);
    }

    private void addExecution(String newExecution){
        execution.add(newExecution);
    }

    @Override
    public Stream<String> getCriteriaStream() {
        return criteria.stream();
    }

    @Override
    public Stream<String> getCompositionStream() {
        return composition.stream();
    }

    @Override
    public Stream<String> getExecutionStream() {
        return execution.stream();
    }

    @Override
    public void addExecution(String objectContext, String objectKey, Object... _objectArguments) {
        String newMessage=localizeMessage(objectContext, objectKey, _objectArguments);
        addExecution(newMessage);
    }

    /**
     * Number arguments use the four-decimal pattern, so 2.50 appears as "2.5", and any other
     * argument goes through Objects.toString, which gives "null" for null. The resulting strings
     * are handed to CommonUtils.jsonLocalizedMessage together with the context and key.
     */
    private String localizeMessage(String objectContext, String objectKey, Object... _objectArguments) {
        String[] objectArguments=Stream
                .of(_objectArguments)
                .map(x->{
                    if(x instanceof Number n){
                        return decimalFormat.format(n);
                    }
                    return Objects.toString(x);
                })
                .toArray(String[]::new);
        return CommonUtils.jsonLocalizedMessage(objectContext, objectKey, objectArguments);
    }

    @Override
    public void addB2B(String objectContext, String objectKey, Object... _objectArguments) {
        String newMessage=localizeMessage(objectContext, objectKey, _objectArguments);
        b2b.add(newMessage);
    }

    @Override
    public Stream<String> getB2BStream() {
        return b2b.stream();
    }
}
