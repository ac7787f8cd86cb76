/*
 * Read-only view of a run request: its id, operation, priority, company, target objects, JSON
 * arguments and driver data, pre-run checks, creation date and pid. Status and exit code come from
 * both parent interfaces, and because their signatures are identical, one getter satisfies both.
 */
package com.veldeza.common.model.core;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

public interface IRunRequest extends ILogRunRequest, IScheduledRunRequest {
       
    public Long getId();

    public String getOperation();

    public Integer getPriority();

    public Long getCompany();

    public String getObject_ids();

    public String getObject_type();

    public JsonNode getArguments();

    public JsonNode getDriver_data();
    
    public String getPre_run_request();
    
    public String getPre_run_request_check();

    public Date getCreated();
    
    public String getPid();

}
