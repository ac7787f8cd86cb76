/*
 * Lombok-backed Jackson model of a create-subscription reply, holding a Subscription payload and a
 * list of SpApiError. Absent parts stay null.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter @Setter
public class CreateSubscriptionResponse 
{
    private Subscription payload;
    private List<SpApiError> errors;
}
