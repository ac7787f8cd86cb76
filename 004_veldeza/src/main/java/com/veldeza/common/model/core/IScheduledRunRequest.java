/*
 * Read-only status and exit code of a scheduled run request, each returned as a string.
 */
package com.veldeza.common.model.core;

public interface IScheduledRunRequest {
    
    public String getStatus();

    public String getExit_code();
    
}
