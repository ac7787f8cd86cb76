/*
 * Wraps audit and email payloads in Spring application events and publishes them with
 * ApplicationEventPublisher. Each call runs in a transaction on the sr_master_txManager manager,
 * joining the caller's transaction if one exists.
 */
package com.veldeza.ws.audit;

import com.veldeza.ws.dto.AuditDto;
import com.veldeza.ws.dto.EmailMsgDto;
import com.veldeza.ws.events.AuditEvent;
import com.veldeza.ws.events.EmailEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class EventService {
    private static final Logger logger = LoggerFactory.getLogger(EventService.class.getName());

    @Autowired private ApplicationEventPublisher eventPublisher;

    public void create(AuditDto audit) {
        // Listeners run synchronously by default, so unless they are asynchronous or bound to a
        // transaction phase, their work happens inside this call's transaction.
        eventPublisher.publishEvent(new AuditEvent(this, audit));
    }

    public void create(EmailMsgDto email) {
        eventPublisher.publishEvent(new EmailEvent(this, email));
    }

}
