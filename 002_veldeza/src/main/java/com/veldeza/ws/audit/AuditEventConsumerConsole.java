/*
 * Builds one log entry for an audit event and writes it at info level. The header holds the type,
 * then the account and company when they are not null, then the request id and formatted
 * timestamp, then the operation when it is not blank. Subclasses supply type, channel and the body
 * text made from the event's JSON data.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.ws.dto.AuditDto;

import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuditEventConsumerConsole implements AuditEventConsumer {
    private static final Logger logger = LoggerFactory.getLogger(AuditEventConsumerConsole.class.getName());
    /**
     * SimpleDateFormat is not thread-safe and this one instance is shared by every subclass and
     * thread that logs through consume, so it is only used while holding its lock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat();

    @Override
    public void consume(AuditDto audit) {

        StringBuilder sb = new StringBuilder();
        sb.append("\n").append("[AUDIT EVENT - %s]".formatted(audit.getType().toString())).append("\n");
        if( audit.getAccount() != null ) sb.append("Account: %d, ".formatted(audit.getAccount()));
        if( audit.getCompany() != null ) sb.append("Company: %d, ".formatted(audit.getCompany()));
        String timestamp;
        // Only the format call holds the shared lock, so the rest of the entry is built without
        // blocking other threads.
        synchronized (sdf) {
            timestamp = sdf.format(audit.getTimestamp());
        }
        sb.append("Request ID: %s, Timestamp: %s".formatted(audit.getRequest_id(), timestamp));
        if( StringUtils.isNotBlank(audit.getOperation()) ) sb.append(", Operation: %s".formatted(audit.getOperation()));
        sb.append("\n");

        // The header ends with a newline, so the subclass text starts on its own line.
        sb.append(consumeAuditDtoData(audit.getData()));
        logger.info(sb.toString());
    }

    public abstract String consumeAuditDtoData(ObjectNode data);

}
