/*
 * Turns Shipping_info entities into Shipping_infoReadableDto objects for display. Ids, codes,
 * status and messages are copied as they are. Every date goes through getReadableDate, and each of
 * the ten label fields goes through getLabelInfo. toReadableDtoList applies toReadableDto to each
 * element of a list.
 */
package com.veldeza.company.ws.dto.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Shipping_info;
import com.veldeza.company.ws.dto.Shipping_infoReadableDto;
import com.veldeza.courier.qapla.enums.ShippingLabelFormatEnum;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Shipping_infoMapper {

    /**
     * One shared instance that callers can reuse, so the date formatter is shared across threads.
     */
    public static final Shipping_infoMapper INSTANCE = new Shipping_infoMapper();

    private ObjectMapper om = new ObjectMapper();

    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, which is why the only method
     * that uses it is synchronized.
     */
    private SimpleDateFormat sdf;


    public Shipping_infoMapper() {
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Returns "" for a null date and "error on conversion" if formatting throws, so the result is
     * never null; a valid date becomes text like "2024-01-31 14:05:09".
     */
    private synchronized String getReadableDate(Date date) {

        String ret = "";

        try {
            if (date != null)
                ret = sdf.format(date);
        } catch (Exception ex) {
            ret = "error on conversion";
        }

        return ret;
    }

    /**
     * Reports which label format a stored label uses, not the label itself: blank gives "n/a", and
     * a label beginning with some constant's prefix plus ":" gives that prefix plus " label"
     * (prefix "X" with "X:..." yields "X label"). The first constant in declaration order wins; no
     * match gives "not managed".
     */
    private String getLabelInfo(String label) {

        if (StringUtils.isBlank(label))
            return "n/a";

        for (ShippingLabelFormatEnum e : ShippingLabelFormatEnum.values()) {
            String prefix = e.getPrefix() + ":";
            if (label.startsWith(prefix))
                return e.getPrefix() + " label";
        }

        return "not managed";
    }

    /**
     * A null entity gives null; otherwise date fields become formatted strings and label fields
     * become format descriptions.
     */
    public Shipping_infoReadableDto toReadableDto(Shipping_info from) {

        if (from == null)
            return null;

        Shipping_infoReadableDto to = new Shipping_infoReadableDto();

        to.setId(from.getId());
        to.setCode(from.getCode());

        to.setOrder_head(from.getOrder_head());
        to.setTracking(from.getTracking());

        to.setDate_request(getReadableDate(from.getDate_request()));
        to.setDate_accept(getReadableDate(from.getDate_accept()));
        to.setDate_pick(getReadableDate(from.getDate_pick()));
        to.setDate_delivery(getReadableDate(from.getDate_delivery()));
        to.setDate_got_back(getReadableDate(from.getDate_got_back()));
        to.setDate_cancel(getReadableDate(from.getDate_cancel()));

        to.setStatus(from.getStatus());

        to.setMessage_class(from.getMessage_class());
        to.setMessage_content(from.getMessage_content());
        to.setMessage_code(from.getMessage_code());

        to.setPending(from.getPending());
        to.setStatus_date(getReadableDate(from.getStatus_date()));

        to.setNote(from.getNote());

        to.setDriver_info(from.getDriver_info());
        to.setTracking_history(from.getTracking_history());

        to.setCreated(getReadableDate(from.getCreated()));
        to.setModified(getReadableDate(from.getModified()));

        to.setLabel1(getLabelInfo(from.getLabel1()));
        to.setLabel2(getLabelInfo(from.getLabel2()));
        to.setLabel3(getLabelInfo(from.getLabel3()));
        to.setLabel4(getLabelInfo(from.getLabel4()));
        to.setLabel5(getLabelInfo(from.getLabel5()));
        to.setLabel6(getLabelInfo(from.getLabel6()));
        to.setLabel7(getLabelInfo(from.getLabel7()));
        to.setLabel8(getLabelInfo(from.getLabel8()));
        to.setLabel9(getLabelInfo(from.getLabel9()));
        to.setLabel10(getLabelInfo(from.getLabel10()));

        return to;
    }

    /**
     * Keeps the input order; a null list gives null, and null elements become null entries.
     */
    public List<Shipping_infoReadableDto> toReadableDtoList(List<Shipping_info> entityList) {
        if (entityList == null) {
            return null;
        }

        List<Shipping_infoReadableDto> dtoList = new ArrayList<Shipping_infoReadableDto>();
        for (Shipping_info entity : entityList) {
            dtoList.add(toReadableDto(entity));
        }

        return dtoList;
    }
}
