/*
 * Payment settings entity filled from JSON through the ParsedEntity helpers. parse reads five keys
 * with the same names as the fields, and each missing key falls back to the helper's neutral
 * value. dummyValues fills fixed sample values instead.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

public class PaymentSetting extends ParsedEntity {

    /**
     * Fields stay null when the constructor skips parse, for a null or "{}" definition.
     */
    Boolean paypal_autopay; 
    String payment_instruction;
    String paypal_email;
    List<String> payment_codes;
    String marketplace_rule; 

    public PaymentSetting() {}
    public PaymentSetting(JsonNode definition) {
        super(definition);
    }

    public Boolean getPaypal_autopay() {
        return paypal_autopay;
    }
    public void setPaypal_autopay(Boolean paypal_autopay) {
        this.paypal_autopay = paypal_autopay;
    }
    public String getPaypal_email() {
        return paypal_email;
    }
    public void setPaypal_email(String paypal_email) {
        this.paypal_email = paypal_email;
    }
    public List<String> getPayment_codes() {
        return payment_codes;
    }
    public void setPayment_codes(List<String> payment_codes) {
        this.payment_codes = payment_codes;
    }
    public String getPayment_instruction() {
        return payment_instruction;
    }
    public void setPayment_instruction(String payment_instruction) {
        this.payment_instruction = payment_instruction;
    }
    public String getMarketplace_rule() {
        return marketplace_rule;
    }

    public void setMarketplace_rule(String marketplace_rule) {
        this.marketplace_rule = marketplace_rule;
    }
    @Override
    public void parse(JsonNode n) {
        // A null node is rejected. The JsonNode constructor cannot pass one here while
        // dummyValuesEnabled is false, but a direct call can.
        if(null != n) {
            paypal_autopay = ParsedEntity.parseBoolean(n, "paypal_autopay") ;
            paypal_email = ParsedEntity.parseString(n, "paypal_email") ;
            marketplace_rule = ParsedEntity.parseString(n, "marketplace_rule") ;
            payment_instruction = ParsedEntity.parseString(n, "payment_instruction") ;
            // Absent or non-array payment_codes gives an empty list, never null.
            payment_codes = ParsedEntity.parseStringArray(n, "payment_codes") ;
        } else throw new RuntimeException("Input json node can't be null");
    }

	/**
	 * Overwrites every field, so nothing from an earlier parse survives. A caller that then uses
	 * unparse should invalidate any cached text first.
	 */
	public void dummyValues() {
		ArrayList<String> paymentCodes = new ArrayList<String>();
		paymentCodes.add("PayPal");
		this.paypal_autopay = false; 
		this.paypal_email = "info@shop.example"; 
		this.payment_codes = paymentCodes;
		this.payment_instruction = "";
		this.marketplace_rule = ""; 
	}    
}
