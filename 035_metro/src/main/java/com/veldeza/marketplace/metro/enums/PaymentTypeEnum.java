package com.veldeza.marketplace.metro.enums;

public enum PaymentTypeEnum {
    /**
     * Names match the platform's payment type values.
     */
    open_invoice, //Open invoice
    direct_debit, //Direct debit
    credit_card, //Credit card
    paypal, //PayPal
    sofort, //Sofort
    ideal, //iDeal
    klarna_b2b, //Klarna b2b
    paybybank //PayByBank
}
