/*
 * Mutable settings holder with Lombok accessors; server URL, credentials, caller id, payment
 * method and courier stay null until set.
 */
package com.veldeza.supplier.eurocom.rest;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class RequestParameters {
    private String sValue;
    private String urlServer;
    private String username;
    private String password;
    private String callerID;
    private String paymentMethod;
    private String courier;
}
