/*
 * Payment details of an order: the method as an enum, the payment system and reference, and bank
 * account fields for the holder, bank, BIC and IBAN. Due date and duration stay plain strings, so
 * Jackson applies no date format to them.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.marketplace.metro.enums.PaymentTypeEnum;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiPayment {
    @Getter
    @Setter
    private PaymentTypeEnum method;

    @Getter
    @Setter
    private String paymentSystem;

    @Getter
    @Setter
    private String paymentReference;

    @Getter
    @Setter
    private String accountHolder;

    @Getter
    @Setter
    private String accountBank;

    @Getter
    @Setter
    private String accountBic;

    @Getter
    @Setter
    private String accountIban;

    @Getter
    @Setter
    private String dueDate;

    @Getter
    @Setter
    private String dueDuration;

}
