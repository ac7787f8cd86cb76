/*
 * Maps document types between a one-letter wire code and the internal BillingDocumentTypeEnum.
 * Jackson uses the code both when reading and when writing JSON. Both lookups scan every constant
 * and return null when nothing matches.
 */
package com.veldeza.billing.fatturapro.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.veldeza.billing.enums.BillingDocumentTypeEnum;

public enum FpDocumentTypeEnum {
    sales_receipt("C",BillingDocumentTypeEnum.sales_receipt),
    invoice("F",BillingDocumentTypeEnum.invoice);

    private final String code;
    private final BillingDocumentTypeEnum srType;

    FpDocumentTypeEnum(String code, BillingDocumentTypeEnum srType){
        this.code = code;
        this.srType = srType;
    }

    @JsonCreator
    public static FpDocumentTypeEnum fromCode(String code) {
        for (FpDocumentTypeEnum e : FpDocumentTypeEnum.values()) {
            if (e.code.compareToIgnoreCase(code) == 0) {
                return e;
            }
        }
        return null;
    }

    public static FpDocumentTypeEnum fromSrType(BillingDocumentTypeEnum srType) {
        for (FpDocumentTypeEnum e : FpDocumentTypeEnum.values()) {
            if (e.srType.equals(srType)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Serialized as the code alone, so invoice is written as "F".
     */
    @JsonValue
    public String getCode(){
        return code;
    }
    public BillingDocumentTypeEnum getSrType(){
        return this.srType;
    }
}
