/*
 * Routes a NotificationEvent to the handler registered for its medium.
 */
package com.veldeza.ws.notification;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NotificationPublisher {

    private static final Logger logger = LoggerFactory.getLogger(NotificationPublisher.class.getName());

    private final Map<NotificationEvent.Medium, NotificationPublisherHandler> handlers;

    // Spring automatically injects all beans that implement NotificationPublisherHandler
    public NotificationPublisher(List<NotificationPublisherHandler> handlerList) {
        // Keys each handler by type(); two handlers returning the same medium make
        // Collectors.toMap throw, so this bean fails to construct.
        this.handlers = handlerList.stream().collect(Collectors.toMap(NotificationPublisherHandler::type, Function.identity()));
    }

    public void publish(NotificationEvent event) {
        // The handler runs on the caller's thread and its exceptions reach the caller; an event
        // whose medium has no handler is only logged as a warning and dropped.
        Optional.ofNullable(handlers.get(event.getMedium())).ifPresentOrElse(h -> h.publish(event),
                () -> logger.warn("No handler for event {}", event.getMedium()));
    }

}
