/*
 * Receives audit and email application events and handles each off the publishing thread, on the
 * executor named audit_consumer_internal. Audit records go to the consumer registry's dispatch,
 * while email messages are copied into an email NotificationEvent and handed to
 * NotificationPublisher. Neither handler lets an exception escape: a failure is logged along with
 * the record rendered as pretty-printed JSON, and a failure to render it is logged separately.
 */
package com.veldeza.ws.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.ws.audit.AuditEventConsumerRegistry;
import com.veldeza.ws.dto.AuditDto;
import com.veldeza.ws.dto.EmailMsgDto;
import com.veldeza.ws.notification.NotificationEvent;
import com.veldeza.ws.notification.NotificationPublisher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class EventListenerAsync {

    private static final Logger logger = LoggerFactory.getLogger(EventListenerAsync.class.getName());

    @Autowired
    private AuditEventConsumerRegistry auditEventConsumerRegistry;

    @Autowired
    private NotificationPublisher notificationPublisher;

    @Async("audit_consumer_internal")
    @EventListener
    public void onAuditEvent(AuditEvent event) {
        logger.info("onAuditEvent start - thread: {}", Thread.currentThread().getName());

        AuditDto audit = event.getAudit();
        try {
            auditEventConsumerRegistry.dispatch(audit);
        } catch (Exception e) {
            // Serializing the DTO can itself fail, and the nested catch logs that failure so
            // nothing propagates out of the async method.
            try {
                logger.error("Error consuming AUDIT {}\n\n{}\n\n{}", audit.getType(),
                        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(audit), e.getMessage(),
                        e);
            } catch (Exception e1) {
                logger.error("Failed to write fallback audit", e1);
            }
        }
    }

    @Async("audit_consumer_internal")
    @EventListener
    public void onEmailEvent(EmailEvent event) {
        logger.info("onEmailEvent start - thread: {}", Thread.currentThread().getName());

        EmailMsgDto email = event.getEmailMsg();

        try {

            // Only subject, message and recipients are copied, metadata stays null, and the Lombok
            // setter stores the same recipient set rather than a copy.
            NotificationEvent notificationEvent = new NotificationEvent();
            notificationEvent.setMedium(NotificationEvent.Medium.email);
            notificationEvent.setSubject(email.getSubject());
            notificationEvent.setMessage(email.getMessage());
            notificationEvent.setRecipient(email.getRecipient());

            notificationPublisher.publish(notificationEvent);

        } catch (Exception e) {
            try {
                logger.error("Error sending email {}\n\n{}\n\n{}", email.getSubject(),
                        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(email), e.getMessage(), e);
            } catch (Exception e1) {
                logger.error("Failed to serialize email message", e1);
            }
        }
    }

}
