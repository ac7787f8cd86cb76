/*
 * Plain holder of the tokens, AWS keys, region, service name, seller and marketplace settings that
 * one request needs. It has no Jackson annotations, and Lombok provides the accessors.
 */
package com.veldeza.amazon_api.sp_api;

import com.veldeza.amazon_api.sp_api.enums.RequestServiceNameEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RequestParameters {

    private String accessToken;
    private String refreshToken;
    private String sValue;
    private String urlServer;
    private String awsAccessKeyId;
    private String awsSecretAccessKey;
    private String awsRegion;
    private RequestServiceNameEnum serviceName;
    private String awsSessionToken;
    private String reportType;
    /**
     * A Boolean wrapper, so an unset value is null rather than false, and callers must allow for
     * that.
     */
    private Boolean retryOnThrolling;
    private String sellerId;
    /**
     * Stored as given, with no copy or check made.
     */
    private List<String> marketplaceIds;

}
