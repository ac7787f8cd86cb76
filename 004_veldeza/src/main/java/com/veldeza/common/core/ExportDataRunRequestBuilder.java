/*
 * Fluent builder for a system export request aimed at the company itself, with object type
 * "company" and the company id as its single object. Type, key, filter, query and timezone are
 * fixed at creation and written as string arguments in init, next to the action export_data. The
 * description names the export type.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.List;

/**
 * Builds a "system" run request that exports data of one type through an export profile key, with
 * the caller's filter, query and timezone.
 */
public class ExportDataRunRequestBuilder extends BaseRunRequestBuilder<ExportDataRunRequestBuilder> {

    private final String type;
    private final String key;
    private final String filter;
    private final String query;
    private final String timezone;

    private ExportDataRunRequestBuilder(Company company, String type, String key, String filter, String query, String timezone) {
        // The company id is read here, so a null company or id fails at construction.
        super(company, "company", List.of(company.getId()));
        this.type = type;
        this.key = key;
        this.filter = filter;
        this.query = query;
        this.timezone = timezone;
    }

    @Override
    protected ExportDataRunRequestBuilder getThis() {
        return this;
    }

    public static ExportDataRunRequestBuilder createFor(Company company, String type, String key, String filter, String query, String timezone) {
        ExportDataRunRequestBuilder res = new ExportDataRunRequestBuilder(company, type, key, filter, query, timezone);
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Export _type_ data", "_type_", type));
        return res;
    }

    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", "export_data");
        arguments.put("type", type);
        arguments.put("key", key);
        // Jackson's put stores a null String as JSON null, so a missing filter or query still
        // shows up as a key.
        arguments.put("filter", filter);
        arguments.put("query", query);
        arguments.put("timezone", timezone);
        ret.setOperation(Run_request.OPERATION.SYSTEM);
    }
}
