/*
 * Spring application event that carries one email message DTO to listeners, which
 * EventListenerAsync turns into a notification.
 */
package com.veldeza.ws.events;

import com.veldeza.ws.dto.EmailMsgDto;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class EmailEvent extends ApplicationEvent {
    private final EmailMsgDto emailMsg;

    public EmailEvent(Object source, EmailMsgDto emailMsg) {
        super(source);
        this.emailMsg = emailMsg;
    }
}
