/*
 * Holds the message handed to NotificationPublisher: subject, body, recipient addresses, delivery
 * medium and optional metadata, set through setters or the Lombok builder.
 */
package com.veldeza.ws.notification;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Setter
@Getter
public class NotificationEvent {
    private String subject;
    private String message;
    private Set<String> recipient;
    private Medium medium;

    private Map<String, Object> metadata;

    public enum Medium {email}
}
