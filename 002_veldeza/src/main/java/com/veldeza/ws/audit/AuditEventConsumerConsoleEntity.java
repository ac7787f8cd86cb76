/*
 * Console consumer for entity-logging events: it converts the event's JSON data to entity-logging
 * data and shows the object name, ID and changes below the base class header.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataEntityLogging;

import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerConsoleEntity extends AuditEventConsumerConsole {

    @Override
    public AuditTypeEnum type() {
        return AuditTypeEnum.entity_logging;
    }

    @Override
    public AuditConsumerEnum consumer() {
        return AuditConsumerEnum.console;
    }

    @Override
    public String consumeAuditDtoData(ObjectNode data) {
        AuditDataEntityLogging dataEntity = CommonUtils.convert(data, AuditDataEntityLogging.class);
        // Name and ID share one line and the changes take the next, e.g. "Object: order ID: 12"
        // then "Changes: ...".
        return String.format("Object: %s ID: %s\nChanges: %s\n",
                dataEntity.getObject_name(), dataEntity.getObject_id(), dataEntity.getChanges());
    }
}
