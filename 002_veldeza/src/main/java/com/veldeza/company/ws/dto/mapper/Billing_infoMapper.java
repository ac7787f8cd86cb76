/*
 * Turns Billing_info entities into Billing_infoReadableDto objects for display. Most values are
 * copied as they are, but each date becomes "yyyy-MM-dd HH:mm:ss" text, and the status is replaced
 * by the name Billing_info.STATUS.getName gives for it. One formatter is shared by every call on
 * the same mapper, including calls through INSTANCE, so date formatting is serialized. The list
 * method applies the single-item conversion to each element.
 */
package com.veldeza.company.ws.dto.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Billing_info;
import com.veldeza.company.ws.dto.Billing_infoReadableDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class Billing_infoMapper {

    public static final Billing_infoMapper INSTANCE = new Billing_infoMapper();

    private ObjectMapper om;
    private SimpleDateFormat sdf;

    public Billing_infoMapper() {
        om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Synchronized on the mapper because SimpleDateFormat keeps mutable state and is not safe for
     * concurrent use. A null date gives an empty string rather than null, and any formatting
     * exception gives the fixed text "error on conversion", so callers always receive a non-null
     * string.
     */
    private synchronized String getReadableDate(Date date) {
        String ret = "";
        try {
            if (date != null) {
                ret = sdf.format(date);
            }
        } catch (Exception ex) {
            ret = "error on conversion";
        }
        return ret;
    }

    public Billing_infoReadableDto toReadableDto(Billing_info from) {
        // A null entity maps to null rather than to an empty DTO.
        if (from == null) {
            return null;
        }
        Billing_infoReadableDto to = new Billing_infoReadableDto();
        to.setId(from.getId());
        to.setBilling(from.getBilling());
        to.setDocument_id(from.getDocument_id());
        to.setDocument_type(from.getDocument_type());
        to.setOrder_head(from.getOrder_head());
        to.setDate_document(getReadableDate(from.getDate_document()));
        to.setMessage_class(from.getMessage_class());
        to.setMessage_content(from.getMessage_content());
        to.setMessage_code(from.getMessage_code());
        to.setStatus(Billing_info.STATUS.getName(from.getStatus()));
        to.setDriver_info(from.getDriver_info());
        to.setExtra_info(from.getExtra_info());
        to.setCreated(getReadableDate(from.getCreated()));
        to.setModified(getReadableDate(from.getModified()));
        return to;
    }

    /**
     * CollectionUtils.isEmpty is true for both null and an empty list, so either one returns null
     * rather than an empty list. A null element inside the list becomes a null entry in the same
     * position, because toReadableDto returns null for it.
     */
    public List<Billing_infoReadableDto> toReadableDtoList(List<Billing_info> entityList) {
        if (CollectionUtils.isEmpty(entityList)) {
            return null;
        }
        List<Billing_infoReadableDto> dtoList = new ArrayList<>();
        for (Billing_info entity : entityList) {
            dtoList.add(toReadableDto(entity));
        }
        return dtoList;
    }
}
