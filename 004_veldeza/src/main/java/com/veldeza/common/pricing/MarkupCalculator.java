/*
 * Adds a markup to a price: a percentage of the price plus a fixed amount, with null inputs
 * counted as zero, so ZERO leaves every price unchanged.
 */
package com.veldeza.common.pricing;

/**
 * Class used to calculate a markup. Immutable. create an instance and use it
 */
public class MarkupCalculator {
    
    public static final MarkupCalculator ZERO = new MarkupCalculator(0d, 0d);
    
    private final double markupPerc;
    private final double markupFixed;
    
    
    
    public MarkupCalculator(Double markupPerc, Double markupFixed) {
        this.markupPerc = markupPerc == null ? 0d : markupPerc;
        this.markupFixed = markupFixed == null ? 0d : markupFixed;
    }
    
    public double getMarkupTotal(double price){
        // markupPerc is on a 0-100 scale, so a price of 200 with 10 and a fixed 5 gives 20 + 5 =
        // 25.
        return price * this.markupPerc / 100 + this.markupFixed;
    }
    
    public double getTotal(double price){
        return price + getMarkupTotal(price);
    }
    

    public double getMarkupFixed() {
        return markupFixed;
    }
}
