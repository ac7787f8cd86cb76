package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod = @__(@Generated))
@Setter(onMethod = @__(@Generated))
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderResult {

    private STATUS status;
    //internals
    private XpresOrderStatus order;
    private List<XpresSalesDocument> sales;
    private List<XpresTrackingDocument> tracking;
    private List<XpresRegistrationDocument> registration;

    public enum STATUS {
        FILE_END_NOT_FOUND,
        ORDERID_NOT_FOUND,
        SALES_DOC_NOT_FOUND,
        DOCID_NOT_FOUND,
        TRACKING_DOC_NOT_FOUND,
        OK, REG_DOC_NOT_FOUND
    }

}
