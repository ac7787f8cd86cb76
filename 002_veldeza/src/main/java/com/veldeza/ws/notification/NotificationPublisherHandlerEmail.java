/*
 * Sends email notifications using the global SMTP configuration from SingletoneCommonUtils,
 * passing host, port as a string, SSL and auth flags, credentials, sender, and the event's
 * recipients, subject and message to CommonUtils.sendEmail.
 */
package com.veldeza.ws.notification;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.webcommon.SingletoneCommonUtils;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("notification_publisher_email")
public class NotificationPublisherHandlerEmail implements NotificationPublisherHandler {

    @Autowired
    private SingletoneCommonUtils singletoneCommonUtils;

    @Override
    public void publish(NotificationEvent event) {

        // The medium is checked again, so an event with a null medium does nothing here. SMTP
        // settings are read anew on every call, and a null recipient set throws at toArray, which
        // onEmailEvent catches and logs.
        if (event.getMedium() == NotificationEvent.Medium.email) {

            SmtpConfig smtpSetting = singletoneCommonUtils.getGlobalSmtpConfiguration();
            // Flags use_ssl and auth are treated as enabled only when equal to 1. Mail goes
            // to the addresses in event.getRecipient(). The message is passed as both
            // bodies.
            CommonUtils.sendEmail(smtpSetting.getHost(), Integer.toString(smtpSetting.getPort()), smtpSetting.getUse_ssl() == 1,
                    smtpSetting.getAuth() == 1, smtpSetting.getUsername(), smtpSetting.getPassword(), smtpSetting.getFrom(),
                    event.getRecipient().toArray(new String[0]), event.getSubject(), false, event.getMessage(),
                    event.getMessage(), null);
        }
    }

    @Override
    public NotificationEvent.Medium type() {
        return NotificationEvent.Medium.email;
    }

}
