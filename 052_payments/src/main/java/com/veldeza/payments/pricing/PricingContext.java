/*
 * Holds the inputs that pricing strategies read while computing an amount: service records,
 * percentages, price and billing-period values, variable-price flags and previous plan data.
 * Lombok generates a getter and setter for every field, so one instance is filled in and then
 * handed to PricingStrategyFactory, and every strategy built from it reads that same object.
 */
package com.veldeza.payments.pricing;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.model.db.master.Company_sr_service;
import com.veldeza.common.model.db.master.Payment;
import com.veldeza.common.model.db.master.Sr_service;
import com.veldeza.common.model.db.master.Sr_service_partner;
import com.veldeza.common.model.db.master.Sr_service_profile;
import com.veldeza.common.model.json.PlanInstallmentsSettings;
import com.veldeza.payments.enums.PaymentPlanTypeEnum;
import com.veldeza.payments.enums.PricingBracketTypeEnum;
import com.veldeza.payments.utils.NTuplet5;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

/**
 * Static data object that is shared between all pricing strategies.
 *
 */
public class PricingContext
{
    /**
     * A context-level log that only addTraceMessage below appends to; strategies keep their own
     * separate trace lists, so their messages do not land here.
     */
    private List<String> traceMessages = new ArrayList<>();
    private Sr_service service;
    private Sr_service_partner servicePartner;
    private Company_sr_service companyService;
    private Sr_service_profile serviceProfile;
    private JsonNode setting;
    private Double discount = 0D;
    private Double vatPerc = 22D;       // value in percentage
    private Double srPerc = 100D;       // value in percentage
    private Double partnerPerc = 0D;    // value in percentage

    // service profile
    private Double price;
    /**
     * Together with price and period this gives the fixed amount: price / period is the daily
     * price, which is multiplied by billingDays, so price 30, period 30 and billingDays 15 yield
     * 15.00.
     */
    private Double billingDays;
    private Integer period;

    // variable price fields
    private Boolean addVariablePrice = true;
    /**
     * The factory unboxes both flags for FLEX_VARIABLE plans, so neither may be null there; with
     * both left at true that plan gets a fixed and a variable strategy.
     */
    private Boolean addFixedPrice = true;
    private String priceVariableRule;

    // billing period
    private Date startDate;
    private Date endDate;
    private PaymentPlanTypeEnum paymentPlanType;

    // variable plans
    private Double lastPaymentAmount = 0D;
    private List<Payment> previousPaymentPlan;
    private NTuplet5<Boolean, Boolean, Boolean, Boolean, Boolean> planCombination;
    private PlanInstallmentsSettings installmentsSettings = new PlanInstallmentsSettings();
    private PricingBracketTypeEnum pricingBracketType;

    /* constructors/initializers */
    public PricingContext()
    {
    }

    /* public methods */

    public void addTraceMessage(String msg)
    {
        traceMessages.add(msg);
    }

}
