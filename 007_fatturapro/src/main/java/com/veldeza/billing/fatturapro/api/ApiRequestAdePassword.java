/*
 * Payload for the AdE password check: the shared base fields plus ade_password, whose key comes
 * from snake_case naming; null fields are omitted.
 */
package com.veldeza.billing.fatturapro.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ApiRequestAdePassword extends ApiRequest {

    private String adePassword;

    public String getAdePassword() {
        return adePassword;
    }

    public void setAdePassword(String adePassword) {
        this.adePassword = adePassword;
    }
}
