/*
 * Read-only log level, status and exit code of a run request, each returned as a string.
 */
package com.veldeza.common.model.core;

public interface ILogRunRequest {

    public String getLog_level();

    public String getStatus();

    public String getExit_code();
        
}
