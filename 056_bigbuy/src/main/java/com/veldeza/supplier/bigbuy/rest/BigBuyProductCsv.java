/*
 * Builds one product row for a CSV export from a shared product aggregate, leaving subclasses to
 * supply the common info (SKU, prices, EAN13, dimensions), the four attribute values and the
 * weight. toCsvArray fills a fixed 31-column array in a fixed order by reading the aggregate and
 * the subclass hooks, and toCsv joins that array with the chosen separator into the caller's
 * builder. Any subclass must return at least four attributes, because columns 4 to 7 read indices
 * 0 to 3 directly.
 */
package com.veldeza.supplier.bigbuy.rest;

import com.google.common.base.Joiner;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyCommonInfo;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductCategory;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductImages;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductInformationLite;
import com.veldeza.supplier.bigbuy.rest.model.BigBuyProductLite;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BigBuyProductCsv implements BigBuyCsvRow {

    private BigBuyProductAggregate bigBuyProductAggregate;
    private int quantity;

    /**
     * Both arguments are required and a null one raises IllegalArgumentException; the Integer
     * quantity is unboxed into the int field and written unchanged into its column.
     */
    public BigBuyProductCsv(BigBuyProductAggregate bigBuyProductAggregate, Integer quantity) {
        if(bigBuyProductAggregate == null) {
            throw new IllegalArgumentException("bigBuyProductAggregate cannot be null");
        }
        if(quantity == null) {
            throw new IllegalArgumentException("quantity cannot be null");
        }
        this.bigBuyProductAggregate = bigBuyProductAggregate;
        this.quantity = quantity;
    }

    /**
     * Source of the SKU, the three prices, EAN13 and the dimensions, so a plain product and a
     * variation can fill the same columns from different objects.
     */
    protected abstract BigBuyCommonInfo getBigBuyCommonInfo();

    /**
     * toCsvArray reads indices 0 to 3, so fewer than four entries end in
     * IndexOutOfBoundsException.
     */
    protected abstract List<String> getAttributes();

    protected abstract BigDecimal getWeight();

    public int getQuantity() {
        return quantity;
    }

    public String getSku() {
        return getBigBuyCommonInfo().getSku();
    }

    public BigBuyProductLite getProductLite() {
        return bigBuyProductAggregate.getProductLite();
    }

    public List<BigBuyProductCategory> getCategories() {
        return bigBuyProductAggregate.getCategories();
    }

    public BigBuyProductInformationLite getProductInformationLite() {
        return bigBuyProductAggregate.getProductInformationLite();
    }

    public BigBuyProductImages getProductImages() {
        return bigBuyProductAggregate.getProductImages();
    }

    /*
     * escape text containing the string delimiter duplicating it (Rfc4180 field double quotes)
     * remove \n and \r characters
     * surround the non-empty text with the string delimiter
     */
    private String escapeString(String string, char stringDelimiter) {
        // Empty text stays empty rather than becoming a pair of delimiters, so an absent date
        // gives an empty column.
        if(string.length() == 0) {
            return "";
        }
        String stringhWithoutCrLf = string.replace("\n", "").replace("\r", "");
        // With delimiter '"', the text a"b becomes "a""b" including the outer quotes.
        return stringDelimiter + stringhWithoutCrLf.replace("" + stringDelimiter, "" + stringDelimiter + stringDelimiter) +
                stringDelimiter;
    }

    @Override
    public String[] toCsvArray(char stringDelimiter) {
        // 31 columns: 23 data columns from SKU to the update date, then 8 image URLs.
        String[] csvArray = new String[31];
        int i = 0;
        csvArray[i++] = getBigBuyCommonInfo().getSku();
        csvArray[i++] = Joiner.on(',').join(
                getCategories().stream().map(c -> "" + c.getCategory()).collect(Collectors.toList()));
        csvArray[i++] = escapeString(getProductInformationLite().getName(), stringDelimiter);
        csvArray[i++] = getAttributes().get(0);
        csvArray[i++] = getAttributes().get(1);
        csvArray[i++] = escapeString(getAttributes().get(2), stringDelimiter);
        csvArray[i++] = escapeString(getAttributes().get(3), stringDelimiter);

        csvArray[i++] = escapeString(getProductInformationLite().getDescription(), stringDelimiter);
        csvArray[i++] = "" + getProductLite().getManufacturer();

        // This column is always written empty.
        csvArray[i++] = "";

        csvArray[i++] = "" + getBigBuyCommonInfo().getInShopsPrice();
        csvArray[i++] = "" + getBigBuyCommonInfo().getRetailPrice();
        csvArray[i++] = "" + getBigBuyCommonInfo().getWholesalePrice();

        csvArray[i++] = "" + getProductLite().getTaxRate();

        // A product without a video gets an empty column.
        csvArray[i++] = getProductLite().getVideo().orElse("");
        csvArray[i++] = "" + getBigBuyCommonInfo().getEan13();
        csvArray[i++] = "" + getBigBuyCommonInfo().getWidth();
        csvArray[i++] = "" + getBigBuyCommonInfo().getHeight();
        csvArray[i++] = "" + getBigBuyCommonInfo().getDepth();
        csvArray[i++] = "" + getWeight();

        csvArray[i++] = "" + quantity;
        // A null date goes through escapeString with empty text, which returns an empty string.
        if(getProductLite().getDateAdd() != null) {
            csvArray[i++] = escapeString(
                    getProductLite().getDateAdd().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), stringDelimiter);
        } else {
            csvArray[i++] = escapeString("", stringDelimiter);
        }
        if(getProductLite().getDateUpd() != null) {
            csvArray[i++] = escapeString(
                    getProductLite().getDateUpd().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), stringDelimiter);
        } else {
            csvArray[i++] = escapeString("", stringDelimiter);
        }

        //Get first 8 images if less than 8 then set empty strings
        List<String> urls = new ArrayList<>();
        // limit(8) and the padding below guarantee exactly eight entries, so get(0) to get(7)
        // cannot fail; three images give three URLs and five empty strings.
        getProductImages().getImageList().stream().limit(8).forEach(urls::add);
        while(urls.size() < 8) {
            urls.add("");
        }

        csvArray[i++] = urls.get(0);
        csvArray[i++] = urls.get(1);
        csvArray[i++] = urls.get(2);
        csvArray[i++] = urls.get(3);
        csvArray[i++] = urls.get(4);
        csvArray[i++] = urls.get(5);
        csvArray[i++] = urls.get(6);
        csvArray[i++] = urls.get(7);

        return csvArray;
    }

    @Override
    public void toCsv(StringBuilder consume, char separator, char stringDelimiter) {
        String[] csvArray = toCsvArray(stringDelimiter);
        // Only the joined columns are appended; the caller adds any line terminator between rows.
        consume.append(Joiner.on(separator).join(csvArray));
    }
}
