/*
 * Kinds of audit record: HTTP logging, auditable calls, entity logging.
 */
package com.veldeza.ws.audit.enums;

public enum AuditTypeEnum {
    http_logging,
    auditable,
    entity_logging
}
