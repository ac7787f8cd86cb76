package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.billing.fatturapro.enums.FpDocumentRowTypeEnum;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the document sent to the provider; keys are snake case and null fields are left out.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FpDocumentRow {

    //Kind of row: product line, shipping or fee
    private FpDocumentRowTypeEnum rowType;
    private String productName;
    private String sku;
    /**
     * Quantity and amounts are strings, so their decimal form is set by whoever fills them, e.g.
     * "10.00000000".
     */
    private String itemQuantity;
    //Net amount before the row discount
    private String itemSubtotal;
    //Net amount after the row discount
    private String itemTotal;
    //Tax class: a VAT percentage or a nature code
    private String itemTaxClass;
}
