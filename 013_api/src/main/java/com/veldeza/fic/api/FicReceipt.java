/*
 * Models a receipt as header fields plus a list of rows, each row a nested Item with its own net
 * and gross amounts and VAT type. Jackson maps them to snake_case keys such as amount_net,
 * use_gross_prices and items_list, drops null fields on output and skips unknown keys on input.
 * The date is written as a day-only string in the Europe/Rome zone. Header totals and row amounts
 * are stored side by side; nothing here adds up the rows or checks them against the totals.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.fic.api.enums.FicReceiptTypeEnum;

import java.util.Date;
import java.util.List;

/**
 * Receipt (corrispettivo) with its amounts, account and rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicReceipt {

    /**
     * Row of a receipt: amounts per VAT rate.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    public static class Item {
        /**
         * Free-text category of the row, separate from the receipt's own type.
         */
        private String category;
        /**
         * amountNet and amountGross are both stored; neither is derived from the other or from
         * vat.
         */
        private Double amountNet;
        private Double amountGross;
        /**
         * VAT type of this row, nested under vat like the vat of FicDocumentItem.
         */
        private FicVatType vat;

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public Double getAmountNet() {
            return amountNet;
        }

        public void setAmountNet(Double amountNet) {
            this.amountNet = amountNet;
        }

        public Double getAmountGross() {
            return amountGross;
        }

        public void setAmountGross(Double amountGross) {
            this.amountGross = amountGross;
        }

        public FicVatType getVat() {
            return vat;
        }

        public void setVat(FicVatType vat) {
            this.vat = vat;
        }
    }

    private Integer id;
    /**
     * Day-only string in Europe/Rome: the time of day is dropped when written, and a parsed day
     * becomes midnight Rome time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd", timezone = "Europe/Rome")
    private Date date;
    /**
     * number is boxed and numeration is a free string, so either can be left out when null.
     */
    private Integer number;
    private String numeration;
    /**
     * Mapped through FicReceiptTypeEnum, not free text.
     */
    private FicReceiptTypeEnum type;
    private String description;
    /**
     * Header totals as sent or received. A receipt with net 100.0 and VAT 22.0 reads gross 122.0
     * only if the data says so, since no arithmetic happens here.
     */
    private Double amountNet;
    private Double amountVat;
    private Double amountGross;
    /**
     * Boxed flag under use_gross_prices; when null, the key is left out.
     */
    private Boolean useGrossPrices;
    /**
     * Sent as rc_center and stored as given.
     */
    private String rcCenter;
    private FicPaymentAccount paymentAccount;
    /**
     * Serialized as items_list, not items. A null list leaves the key out, while an empty list is
     * written as an empty array, because NON_NULL only drops nulls.
     */
    private List<Item> itemsList;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getNumeration() {
        return numeration;
    }

    public void setNumeration(String numeration) {
        this.numeration = numeration;
    }

    public FicReceiptTypeEnum getType() {
        return type;
    }

    public void setType(FicReceiptTypeEnum type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getAmountNet() {
        return amountNet;
    }

    public void setAmountNet(Double amountNet) {
        this.amountNet = amountNet;
    }

    public Double getAmountVat() {
        return amountVat;
    }

    public void setAmountVat(Double amountVat) {
        this.amountVat = amountVat;
    }

    public Double getAmountGross() {
        return amountGross;
    }

    public void setAmountGross(Double amountGross) {
        this.amountGross = amountGross;
    }

    public Boolean getUseGrossPrices() {
        return useGrossPrices;
    }

    public void setUseGrossPrices(Boolean useGrossPrices) {
        this.useGrossPrices = useGrossPrices;
    }

    public String getRcCenter() {
        return rcCenter;
    }

    public void setRcCenter(String rcCenter) {
        this.rcCenter = rcCenter;
    }

    public FicPaymentAccount getPaymentAccount() {
        return paymentAccount;
    }

    public void setPaymentAccount(FicPaymentAccount paymentAccount) {
        this.paymentAccount = paymentAccount;
    }

    public List<Item> getItemsList() {
        return itemsList;
    }

    public void setItemsList(List<Item> itemsList) {
        this.itemsList = itemsList;
    }
}
