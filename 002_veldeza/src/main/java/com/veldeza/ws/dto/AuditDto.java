/*
 * Holds one audit record as it travels in an AuditEvent: account, company and IP it came from, its
 * type and time, a JSON payload in data, and the set of consumers it names.
 */
package com.veldeza.ws.dto;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;

import java.util.Date;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AuditDto {
    private Long id;
    private Long account;
    private Long company;
    private String ip_address;
    private AuditTypeEnum type;
    private Date timestamp;
    private ObjectNode data;
    private String request_id;
    private String operation;
    private Set<AuditConsumerEnum> consumers;
}
