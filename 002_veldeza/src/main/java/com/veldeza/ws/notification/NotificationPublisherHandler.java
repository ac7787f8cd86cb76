/*
 * Contract for a delivery channel: the medium it serves and how it sends.
 */
package com.veldeza.ws.notification;

public interface NotificationPublisherHandler {
    NotificationEvent.Medium type();

    void publish(NotificationEvent event);
}
