/*
 * Mutable holder of per-call values; authorize reads username, clientId and password from it.
 */
package com.veldeza.common.sro_api;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SroRequestParameters {
    private Long lValue;
    private String sValue;
    private String accessToken;
    private String username;
    private String clientId;
    private String password;
}
