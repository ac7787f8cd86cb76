package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Temporary AWS credentials of an STS AssumeRole call, flattened by its deserializer.
 */
@JsonDeserialize(using = STSCredentialsResponseDeserializer.class)
@Getter
@Setter
public class STSCredentialsResponse {

    /**
     * Reading goes only through STSCredentialsResponseDeserializer, so these field names need not
     * match the response keys.
     */
    private String assumedRoleId;
    private String arn;
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private Date expiration;
    private String requestId;
}
