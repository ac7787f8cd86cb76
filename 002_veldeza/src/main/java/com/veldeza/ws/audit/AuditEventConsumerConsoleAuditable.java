/*
 * Console consumer for auditable events: it converts the event's JSON data to auditable data and
 * shows its parameters and response on two lines, below the base class header.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataAuditable;

import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerConsoleAuditable extends AuditEventConsumerConsole {

    @Override
    public AuditTypeEnum type() {
        return AuditTypeEnum.auditable;
    }

    @Override
    public AuditConsumerEnum consumer() {
        return AuditConsumerEnum.console;
    }

    @Override
    public String consumeAuditDtoData(ObjectNode data) {
        AuditDataAuditable dataAuditable = CommonUtils.convert(data, AuditDataAuditable.class);
        // Each value prints in its string form, so a missing parameters or response value shows as
        // "null".
        return String.format("Params: %s\nResponse: %s\n",
                dataAuditable.getParameters(),dataAuditable.getResponse());
    }
}
