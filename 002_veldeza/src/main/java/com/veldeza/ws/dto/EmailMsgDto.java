package com.veldeza.ws.dto;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Email message published through EmailEvent and sent as an email notification.
 */
@NoArgsConstructor
@Getter
@Setter
public class EmailMsgDto {
    /**
     * A set, so each recipient address is held at most once.
     */
    private Set<String> recipient;
    private String subject;
    private String message;
}
