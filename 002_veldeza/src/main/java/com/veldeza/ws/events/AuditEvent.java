/*
 * Spring application event that carries one AuditDto from its publisher to listeners such as
 * EventListenerAsync.
 */
package com.veldeza.ws.events;

import com.veldeza.ws.dto.AuditDto;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class AuditEvent extends ApplicationEvent {
    private final AuditDto audit;

    public AuditEvent(Object source, AuditDto audit) {
        super(source);
        this.audit = audit;
    }
}
