/*
 * Builds a system run request with the action send_billing_document_to_fic, targeting one billing
 * document by id. The constructor is private, so createFor is the only entry point. createFor uses
 * the id both as the single target and, as decimal text, in the description.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Billing_document;
import com.veldeza.common.model.db.master.Company;

import java.util.List;

/**
 * Create the command to send a billing document to Fic
 */
public class SendBillingDocumentToFic extends BaseRunRequestBuilder<SendBillingDocumentToFic> {

    private SendBillingDocumentToFic(Company company, Billing_document billing_document) {
        // List.of throws NullPointerException on a null element, so the billing document must
        // already have an id when the builder is created.
        super(company, "billing_document", List.of(billing_document.getId()));
    }

    @Override
    protected SendBillingDocumentToFic getThis() {
        return this;
    }

    public static SendBillingDocumentToFic createFor(Company company, Billing_document billing_document) {
        SendBillingDocumentToFic res = new SendBillingDocumentToFic(company, billing_document);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Sending billing document for _id_billing_document_", "_id_billing_document_", Long.toString(billing_document.getId())));
        return res;
    }
    
    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", "send_billing_document_to_fic");
        ret.setOperation("system");
    }
    
    
}
