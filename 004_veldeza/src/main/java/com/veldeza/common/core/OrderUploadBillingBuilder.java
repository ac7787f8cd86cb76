/*
 * Builds an order_upload run request with the billing action for a list of order heads.
 * createForOrderHeadList passes the billing configuration, the options and the document type to
 * the constructor, which keeps them in final fields. The context string is used only in the
 * description. init then writes the billing id, the options as a JSON tree and the document type
 * into the request arguments.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Company_billing;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.common.model.json.BillingOptions;

import java.util.Collection;
import java.util.List;

/**
 *
 * Create the command for billing orders
 *
 */
public class OrderUploadBillingBuilder extends BaseRunRequestBuilder<OrderUploadBillingBuilder> {

    private final Company_billing companyBilling;
    private final BillingOptions options;
    private final String documentType;

    public OrderUploadBillingBuilder(Company company, String object_type, Collection<Long> object_ids, Company_billing companyBilling, BillingOptions options, String documentType) {
        super(company, object_type, object_ids);
        this.companyBilling = companyBilling;
        this.options = options;
        this.documentType = documentType;
    }

    @Override
    protected OrderUploadBillingBuilder getThis() {
        return this;
    }

    public static OrderUploadBillingBuilder createForOrderHeadList(Company company, List<Long> order_head_id_list, String context, Company_billing companyBilling, BillingOptions options, String documentType) {
        OrderUploadBillingBuilder res = new OrderUploadBillingBuilder(company, "order_head", order_head_id_list, companyBilling, options, documentType);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Orders billing handled through _context_", "_context_", context));
        return res;
    }

    @Override
    protected void init(Run_request ret) {
        // A new ObjectMapper is made on each call. convertValue turns the BillingOptions object
        // into a JsonNode tree, so the options are stored as nested JSON rather than as a string.
        ObjectMapper om = new ObjectMapper();
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", "billing");
        // companyBilling must be non-null by the time init runs, since its id is read here.
        arguments.put("company_billing_id", companyBilling.getId());
        arguments.set("options", om.convertValue(options, JsonNode.class));
        arguments.put("document_type", documentType);
        ret.setOperation("order_upload");
    }

}
