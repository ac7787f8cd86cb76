/*
 * Reply to the AdE password check, adding ade_password to the base result. Unknown reply fields
 * are ignored, so extra elements in the reply do not fail binding.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiResultAdePassword extends ApiResult {

    private String adePassword;

    public String getAdePassword() {
        return adePassword;
    }

    public void setAdePassword(String adePassword) {
        this.adePassword = adePassword;
    }
}
