/*
 * Jackson model of the resource behind a destination, with a static factory for the SQS case.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;

/**
 * Resource a notification destination delivers to; only SQS queues are used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class DestinationResourceSpecification {

    private SqsResource sqs;

    /**
     * Builds the specification by wrapping the ARN in a new SqsResource and setting that as sqs.
     * Nothing else is set, so sqs is the only field written out; a null arn is passed on as it is.
     */
    public static DestinationResourceSpecification createSqsArnResource(String arn) {
        SqsResource sqs = new SqsResource();
        sqs.setArn(arn);
        DestinationResourceSpecification res = new DestinationResourceSpecification();
        res.setSqs(sqs);
        return res;
    }
}
