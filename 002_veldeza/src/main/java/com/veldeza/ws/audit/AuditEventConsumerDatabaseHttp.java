/*
 * Stores HTTP-logging audit events in the database by mapping each event to an Audit entity with
 * AuditMapper and inserting it through AuditDAO. An Exception from mapping or insert is caught and
 * logged with the event printed as pretty JSON, so consume returns normally.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.master.Audit;
import com.veldeza.master.ws.dao.AuditDAO;
import com.veldeza.master.ws.dto.mapper.AuditMapper;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerDatabaseHttp implements AuditEventConsumer {
    private static final Logger logger = LoggerFactory.getLogger(AuditEventConsumerDatabaseHttp.class.getName());

    @Autowired private AuditDAO auditDAO;

    @Override
    public AuditTypeEnum type() {
        return AuditTypeEnum.http_logging;
    }

    @Override
    public AuditConsumerEnum consumer() {
        return AuditConsumerEnum.database;
    }

    @Override
    public void consume(AuditDto dto) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            Audit audit = AuditMapper.INSTANCE.toEntity(dto);
            auditDAO.insert(audit);

        } catch (Exception e) {
            try {
                // The exception comes last, after the values for the three placeholders, so SLF4J
                // logs its stack trace too.
                logger.error("Error consuming AUDIT {}\n\n{}\n\n{}",
                        dto.getType(), mapper.writerWithDefaultPrettyPrinter().writeValueAsString(dto), e.getMessage(), e);
            } catch (Exception e1) {
                logger.error("Failed to persists audit", e1);
            }
        }
    }
}
