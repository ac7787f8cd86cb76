/*
 * Builds a flat shipping contact from an order head with one static factory. Per order, it picks
 * either the _dd address set or the plain buyer set, then adds the buyer's email and VAT.
 */
package com.veldeza.common.dto;

import com.veldeza.common.model.db.company.Order_head;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Shipping contact of an order: the delivery address (_dd fields) when the order has one,
 * otherwise the buyer address. Email and VAT number are always the buyer's.
 */
@Getter
@Setter
public class ContactInfoDto {

    private String name;

    private String address1;

    private String address2;

    private String zip;

    private String city;

    private String province;

    private String country;

    private String phone;

    private String mobile;

    private String email;

    private String vat_number;

    /**
     * Expects a non-null order head; a null one throws NullPointerException at the first getter
     * call.
     */
    public static ContactInfoDto from(Order_head oh) {
        ContactInfoDto res = new ContactInfoDto();
        // Only address1 decides the branch. A blank or null _dd address1 takes the buyer address
        // wholesale, even when other _dd fields are filled.
        if (StringUtils.isNotBlank(oh.getBuyer_address1_dd())) {
            // In this branch, name, phone and mobile each fall back to the buyer value when their
            // _dd value is blank. Address2, zip, city, province and country are copied as they
            // are, blanks included.
            res.setName(StringUtils.isBlank(oh.getBuyer_name_dd()) ? oh.getBuyer_name() : oh.getBuyer_name_dd());
            res.setAddress1(oh.getBuyer_address1_dd());
            res.setAddress2(oh.getBuyer_address2_dd());
            res.setZip(oh.getBuyer_zip_dd());
            res.setCity(oh.getBuyer_city_dd());
            res.setProvince(oh.getBuyer_province_dd());
            res.setCountry(oh.getBuyer_country_dd());
            res.setPhone(StringUtils.isBlank(oh.getBuyer_phone_dd()) ? oh.getBuyer_phone() : oh.getBuyer_phone_dd());
            res.setMobile(StringUtils.isBlank(oh.getBuyer_mobile_dd()) ? oh.getBuyer_mobile() : oh.getBuyer_mobile_dd());
        } else {
            res.setName(oh.getBuyer_name());
            res.setAddress1(oh.getBuyer_address1());
            res.setAddress2(oh.getBuyer_address2());
            res.setZip(oh.getBuyer_zip());
            res.setCity(oh.getBuyer_city());
            res.setProvince(oh.getBuyer_province());
            res.setCountry(oh.getBuyer_country());
            res.setPhone(oh.getBuyer_phone());
            res.setMobile(oh.getBuyer_mobile());
        }
        res.setEmail(oh.getBuyer_email());
        res.setVat_number(oh.getBuyer_vat());
        return res;
    }
}
