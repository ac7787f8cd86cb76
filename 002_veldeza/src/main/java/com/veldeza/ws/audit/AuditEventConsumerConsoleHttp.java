/*
 * Console consumer for HTTP-logging events: it converts the event's JSON data to HTTP-logging data
 * and shows method, URI, headers, parameters, body and response below the base class header.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataHttpLogging;

import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerConsoleHttp extends AuditEventConsumerConsole {

    @Override
    public AuditTypeEnum type() {
        return AuditTypeEnum.http_logging;
    }

    @Override
    public AuditConsumerEnum consumer() {
        return AuditConsumerEnum.console;
    }

    @Override
    public String consumeAuditDtoData(ObjectNode data) {
        AuditDataHttpLogging dataHttp = CommonUtils.convert(data, AuditDataHttpLogging.class);
        // Method and URI open the block, e.g. "HTTP GET /orders", and each other part follows on
        // its own line.
        return String.format("HTTP %s %s\nHeaders: %s\nParams: %s\nBody: %s\nResponse: %s\n",
                dataHttp.getMethod(), dataHttp.getRequestUri(), dataHttp.getHeaders(),
                dataHttp.getParameters(), dataHttp.getBody(), dataHttp.getResponse());
    }
}
