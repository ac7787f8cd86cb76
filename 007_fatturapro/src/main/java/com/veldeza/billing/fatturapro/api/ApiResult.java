/*
 * Base type for the "result" element of FatturaPRO replies. Snake-case naming binds returnCode to
 * "return_code", and subclasses inherit the same naming for their own fields. Unknown keys are
 * ignored and null fields are omitted on output. Subclasses add the fields of a successful or a
 * failed call on top of these two.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.billing.fatturapro.enums.FpReturnCodeEnum;

/**
 * Common part of every "result" element: the provider's return code and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public abstract class ApiResult {

    /**
     * Read through FpReturnCodeEnum from "return_code", for example the 0 in a reply such as
     * <return_code>0</return_code>.
     */
    private FpReturnCodeEnum returnCode;
    private String description;

    public FpReturnCodeEnum getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(FpReturnCodeEnum returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
