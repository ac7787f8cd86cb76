/*
 * Names where an audit record may go: console, database, or email.
 */
package com.veldeza.ws.audit.enums;

public enum AuditConsumerEnum {
    console,
    database,
    email
}
