/*
 * Maps the automated-shipping block of an order: a flag and the carrier and ship method used.
 * Jackson reads and writes these through the accessors under PascalCase names.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpApiAutomatedShippingSettings {

    /**
     * A Boolean wrapper with three states: true, false, or null when the key is absent.
     */
    @JsonProperty("HasAutomatedShippingSettings")
    private Boolean hasAutomatedShippingSettings;

    /**
     * Stays null when the key is absent, whatever the flag holds.
     */
    @JsonProperty("AutomatedCarrier")
    private String automatedCarrier;

    @JsonProperty("AutomatedShipMethod")
    private String automatedShipMethod;

    public SpApiAutomatedShippingSettings() {
    }

    /**
     * This getter and the field share the implicit name hasAutomatedShippingSettings, so Jackson
     * merges them under the one key HasAutomatedShippingSettings.
     */
    public Boolean getHasAutomatedShippingSettings() {
        return hasAutomatedShippingSettings;
    }

    public void setHasAutomatedShippingSettings(Boolean hasAutomatedShippingSettings) {
        this.hasAutomatedShippingSettings = hasAutomatedShippingSettings;
    }

    public String getAutomatedCarrier() {
        return automatedCarrier;
    }

    public void setAutomatedCarrier(String automatedCarrier) {
        this.automatedCarrier = automatedCarrier;
    }

    public String getAutomatedShipMethod() {
        return automatedShipMethod;
    }

    public void setAutomatedShipMethod(String automatedShipMethod) {
        this.automatedShipMethod = automatedShipMethod;
    }

}
