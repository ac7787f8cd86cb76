package com.veldeza.ws.audit;

import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDto;

/**
 * A consumer is identified by the pair of type() and consumer(); the registry keys on both, so two
 * beans returning the same pair for one type make registration fail.
 */
public interface AuditEventConsumer {

    /**
     * Establishes the type this consumer is dedicated to
     * @return type ENUM
     */
    AuditTypeEnum type();

    /**
     * Establish the place where the consumer will deliver the message (console, database, email, etc.)
     * @return consumer ENUM
     */
    AuditConsumerEnum consumer();

    /**
     * Establish the delivery of the audit event. It can either print it in console, persists to db or send it in an
     * email
     * @param audit the audit event
     */
    void consume(AuditDto audit);
}
