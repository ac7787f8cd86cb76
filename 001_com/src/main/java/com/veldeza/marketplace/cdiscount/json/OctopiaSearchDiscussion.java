/*
 * Holds one discussion from a search result, with its subject, linked order id, typology and
 * messages, filled by Jackson through getters over private fields.
 */
package com.veldeza.marketplace.cdiscount.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true) @JsonInclude(Include.NON_NULL)
public class OctopiaSearchDiscussion {
    private String discussionId;
    private String subject;
    private String orderSellerId;
    /**
     * The getter is getIsOpen, so Jackson names the property isOpen and reads that JSON key; a
     * missing key leaves false.
     */
    private boolean isOpen;
    private String graduation;
    private String subTypologyCode;
    /**
     * Only the typology code is an enum, while subTypologyCode and status stay free strings. A
     * typology value other than the listed constants fails the read under default settings.
     */
    private OctopiaTypologyCode typologyCode;
    private String status;
    private String salesChannel;
    private List<OctopiaMessage> messages;

    public String getDiscussionId() { return(this.discussionId); }
    public String getSubject() { return(this.subject); }
    public String getOrderSellerId() { return(this.orderSellerId); }
    public boolean getIsOpen() { return(this.isOpen); }
    public String getGraduation() { return(this.graduation); }
    public String getSubTypologyCode() { return(this.subTypologyCode); }
    public OctopiaTypologyCode getTypologyCode() { return(this.typologyCode); }
    public String getStatus() { return(this.status); }
    public String getSalesChannel() { return(this.salesChannel); }
    public List<OctopiaMessage> getMessages() { return(this.messages); }
}
