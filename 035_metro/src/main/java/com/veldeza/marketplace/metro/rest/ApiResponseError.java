/*
 * Carries an error reply: type, title, a status kept as text rather than a number, and a list of
 * detail messages; other JSON fields are ignored.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResponseError {

    private String  type;
    private String  title;
    private String  status;
    private List<String> details;

}
