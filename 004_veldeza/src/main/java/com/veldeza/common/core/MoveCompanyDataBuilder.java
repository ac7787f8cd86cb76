/*
 * Builds a company_maintainance run request whose only target object is the company itself, by its
 * id. The constructor is private, so requests come only from moveToRemote or moveToLocal. Each
 * factory fixes the action string that init later writes to the arguments, and both return the
 * base builder type rather than the subclass. Priority is set to 5000, against 0 in the inventory
 * download builder.
 */
package com.veldeza.common.core;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonCore;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.db.company.Run_request;
import com.veldeza.common.model.db.master.Company;

import java.util.Arrays;

/**
 * Create the command to move company data between local dir and remote filestore
 */
public class MoveCompanyDataBuilder extends BaseRunRequestBuilder<MoveCompanyDataBuilder> {

    private final String action;
    
    private MoveCompanyDataBuilder(Company company, String action) {
        // company.getId() is read here, so a null company fails with NullPointerException before
        // any description is set.
        super(company, "company", Arrays.asList(company.getId()));
        this.action = action;
    }

    @Override
    protected MoveCompanyDataBuilder getThis() {
        return this;
    }

    public static BaseRunRequestBuilder<?> moveToRemote(Company company) {
        MoveCompanyDataBuilder res = new MoveCompanyDataBuilder(company, "moveToRemote");
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Move company data from local to remote storage"));
        return res;
    }

    public static BaseRunRequestBuilder<?> moveToLocal(Company company) {
        MoveCompanyDataBuilder res = new MoveCompanyDataBuilder(company, "moveToLocal");
        res.description(CommonUtils.jsonLocalizedMessage(CommonCore.LOG_CONTEXT, "Move company data from remote to local storage"));
        return res;
    }
    
    @Override
    protected void init(Run_request ret) {
        ObjectNode arguments = ret.getArguments();
        arguments.put("action", action);
        ret.setOperation("company_maintainance");
        ret.setPriority(5000);
    }
    
    
}
