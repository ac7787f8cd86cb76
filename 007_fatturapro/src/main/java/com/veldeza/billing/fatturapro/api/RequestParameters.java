/*
 * Mutable holder for three credential strings: an API key, a provider key and an AdE password.
 * Each is set and read only through its own setter and getter.
 */
package com.veldeza.billing.fatturapro.api;

public class RequestParameters {
    private String apiKey;
    private String providerKey;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getProviderKey() {
        return providerKey;
    }

    public void setProviderKey(String providerKey) {
        this.providerKey = providerKey;
    }

    private String adePassword;

    public String getAdePassword() {
        return adePassword;
    }

    public void setAdePassword(String adePassword) {
        this.adePassword = adePassword;
    }
}
