/*
 * Sends an email notification for each entity-logging audit event. The event's JSON data is
 * converted to entity-logging data, and the company is loaded by the event's company id. A
 * NotificationEvent is then built with a subject, an Italian message with the pretty-printed
 * changes and a fixed recipient set, and handed to NotificationPublisher. An Exception at any
 * step, including the company lookup or building the text, is caught and logged with the event as
 * pretty JSON, and nothing is published.
 */
package com.veldeza.ws.audit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.dao.CompanyDAO;
import com.veldeza.ws.audit.enums.AuditConsumerEnum;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataEntityLogging;
import com.veldeza.ws.dto.AuditDto;
import com.veldeza.ws.notification.NotificationEvent;
import com.veldeza.ws.notification.NotificationPublisher;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditEventConsumerEmailEntity implements AuditEventConsumer {
    private static final Logger logger = LoggerFactory.getLogger(AuditEventConsumerEmailEntity.class.getName());

    @Autowired private NotificationPublisher notificationPublisher;
    @Autowired private CompanyDAO companyDAO;

    @Override
    public AuditTypeEnum type() {
        return AuditTypeEnum.entity_logging;
    }

    @Override
    public AuditConsumerEnum consumer() {
        return AuditConsumerEnum.email;
    }

    @Override
    public void consume(AuditDto audit) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            // One local mapper does three jobs: this conversion, printing the changes, and
            // printing the event in the error log.
            AuditDataEntityLogging data = mapper.convertValue(audit.getData(), AuditDataEntityLogging.class) ;
            Company company = companyDAO.getCompany( audit.getCompany() );
            String objectName = data.getObject_name();
            String objectId = data.getObject_id();

            NotificationEvent notificationEvent = new NotificationEvent();
            notificationEvent.setMedium( NotificationEvent.Medium.email );
            // The subject names the object and the company's email, e.g. "order modified" followed
            // by that address.
            notificationEvent.setSubject("%s modified %s".formatted(objectName, company.getEmail()));
            // With object order, ID 12 and company 3, the text reads "E' stato modificato il order
            // ID=12 su company ID=3", then three blank lines and the changes as indented JSON.
            notificationEvent.setMessage("E' stato modificato il %s ID=%s su company ID=%d\n\n\nReport changes:\n%s"
                    .formatted(objectName, objectId, company.getId(), mapper.writerWithDefaultPrettyPrinter().writeValueAsString(data.getChanges())));
            // The recipient is fixed and does not come from the company or the event.
            notificationEvent.setRecipient(Set.of("audit.alerts@mailhost.example"));
            // Publishing comes after every field is set, so a failure in any earlier step sends
            // nothing.
            notificationPublisher.publish(notificationEvent);

        } catch (Exception e) {
            try {
                logger.error("Error consuming AUDIT {}\n\n{}\n\n{}",
                        audit.getType(), mapper.writerWithDefaultPrettyPrinter().writeValueAsString(audit), e.getMessage(), e);
            } catch (Exception e1) {
                logger.error("Failed to email audit", e1);
            }
        }
    }
}
