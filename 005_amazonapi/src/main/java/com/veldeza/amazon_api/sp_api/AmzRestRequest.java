/*
 * Extends the shared RestRequest with AWS credential, region, service-name and session-token
 * fields, which are filled through setters after construction. The first constructor derives the
 * HTTP method and endpoint from an SpApiMethodEnum and keeps that enum. The other two constructors
 * pass raw values straight to RestRequest and leave the method field null.
 */
package com.veldeza.amazon_api.sp_api;

import com.veldeza.amazon_api.sp_api.enums.RequestServiceNameEnum;
import com.veldeza.amazon_api.sp_api.enums.SpApiMethodEnum;
import com.veldeza.common.rest.RestRequest;

import org.springframework.http.HttpMethod;

public class AmzRestRequest extends RestRequest 
{
    private String accessKeyId;
	private String secretAccessKey;
	private String awsRegion;
    private RequestServiceNameEnum serviceName;
	private String sessionToken;

    /**
     * Set only by the enum-based constructor, so getMethod returns null for requests built from a
     * raw HttpMethod.
     */
    private SpApiMethodEnum method;

    /**
     * The method argument must not be null, because its getters run inside the super call. The
     * dataKey is passed as null here.
     */
    public AmzRestRequest(String context, String name, SpApiMethodEnum method, String urlServer)
    {
        super(context, name,
            method.getHttpMethod(), 
            method.getEndPoint(), 
            null,
            urlServer);
        this.method = method;
    }

    public AmzRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey)
    {
        super(context, name, method, endpoint, dataKey);
    }

    /**
     * Same as the previous constructor, but also passes a server URL through to RestRequest.
     */
    public AmzRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer)
    {
        super(context, name, method, endpoint, dataKey, urlServer);
    }

    public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getSecretAccessKey() {
		return secretAccessKey;
	}

	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}

	public String getAwsRegion() {
		return awsRegion;
	}

	public void setAwsRegion(String awsRegion) {
		this.awsRegion = awsRegion;
	}

    public RequestServiceNameEnum getServiceName() {
		return serviceName;
	}

	public void setServiceName(RequestServiceNameEnum serviceName) {
		this.serviceName = serviceName;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String value) {
		this.sessionToken = value;
	}

    public SpApiMethodEnum getMethod() 
    {
        return method;
    }
}
