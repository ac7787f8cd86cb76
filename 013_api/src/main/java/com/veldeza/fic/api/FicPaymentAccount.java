/*
 * Names the account a payment is booked to, with its id, label, type and IBAN as snake_case JSON.
 * FicDocumentPayment and FicReceipt both nest it under payment_account.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * Account a payment is booked to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicPaymentAccount {
    /**
     * Boxed id, so an account given only by name goes out without an id key.
     */
    private Integer id;
    private String name;
    /**
     * Free String, not an enum, so any account type is accepted.
     */
    private String type;
    /**
     * Stored as given; no IBAN format check happens here.
     */
    private String iban;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIban() {
        return iban;
    }

    public void setIban(String iban) {
        this.iban = iban;
    }
}
