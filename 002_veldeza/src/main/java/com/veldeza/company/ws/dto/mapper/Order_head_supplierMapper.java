/*
 * Converts Order_head_supplier entities into Order_head_supplierReadableDto objects for display.
 * Most values are copied as they are, and each of the six date fields is rendered as "yyyy-MM-dd
 * HH:mm:ss" text. The status is copied as stored, with no name lookup. One SimpleDateFormat per
 * mapper is shared by all conversions, so access to it is locked, and the list method applies the
 * single-item conversion to each element.
 */
package com.veldeza.company.ws.dto.mapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.company.Order_head_supplier;
import com.veldeza.company.ws.dto.Order_head_supplierReadableDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Order_head_supplierMapper {

    public static final Order_head_supplierMapper INSTANCE = new Order_head_supplierMapper();

    private ObjectMapper om;
    private SimpleDateFormat sdf;

    public Order_head_supplierMapper() {
        om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Locks on the formatter itself rather than on the mapper, because SimpleDateFormat is not
     * safe for concurrent use. A null date yields an empty string without taking the lock. A
     * formatting exception yields "error on conversion", so the result is never null.
     */
    private String getReadableDate(Date date) {
        String ret = "";
        try {
            if (date != null) {
                synchronized (sdf) {
                    ret = sdf.format(date);
                }
            }
        } catch (Exception ex) {
            ret = "error on conversion";
        }
        return ret;
    }

    public Order_head_supplierReadableDto toReadableDto(Order_head_supplier from) {
        // A null entity maps to null rather than to an empty DTO.
        if (from == null) {
            return null;
        }
        Order_head_supplierReadableDto to = new Order_head_supplierReadableDto();
        to.setId(from.getId());
        to.setSupplier(from.getSupplier());
        to.setCode(from.getCode());
        to.setDate_pending(getReadableDate(from.getDate_pending()));
        to.setStatus(from.getStatus());
        to.setMessage_class(from.getMessage_class());
        to.setMessage_content(from.getMessage_content());
        to.setMessage_code(from.getMessage_code());
        to.setPending(from.getPending());
        to.setDate_accepted(getReadableDate(from.getDate_accepted()));
        to.setDate_shipped(getReadableDate(from.getDate_shipped()));
        to.setDate_refused(getReadableDate(from.getDate_refused()));
        to.setNote(from.getNote());
        to.setDriver_info(from.getDriver_info());
        to.setCreated(getReadableDate(from.getCreated()));
        to.setModified(getReadableDate(from.getModified()));
        return to;
    }

    /**
     * Only null returns null; an empty list returns a new empty list. Each null element becomes a
     * null entry in the same position, since toReadableDto returns null for it.
     */
    public List<Order_head_supplierReadableDto> toReadableDtoList(List<Order_head_supplier> entityList) {
        if (entityList == null) {
            return null;
        }
        List<Order_head_supplierReadableDto> dtoList = new ArrayList<>();
        for (Order_head_supplier entity : entityList) {
            dtoList.add(toReadableDto(entity));
        }
        return dtoList;
    }
}
