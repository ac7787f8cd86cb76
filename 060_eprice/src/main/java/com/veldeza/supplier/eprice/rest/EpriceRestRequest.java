/*
 * Request type that APIServer uses, adding to the base RestRequest the ApiMethodEnum it was built
 * from plus slots for a session token and a consumer transaction id. The enum constructor takes
 * the HTTP verb and endpoint from the method and passes null for the data key.
 * callServiceWithRetry reads getMethod back to rebuild headers on each retry.
 */
package com.veldeza.supplier.eprice.rest;

import com.veldeza.common.rest.RestRequest;
import com.veldeza.supplier.eprice.enums.ApiMethodEnum;

import org.springframework.http.HttpMethod;

public class EpriceRestRequest extends RestRequest {

  private String consumerTransactionId;
  private String sessionToken;
  private ApiMethodEnum method;

  public EpriceRestRequest(String context, String name, ApiMethodEnum method, String urlServer) {
    super(context, name, method.getHttpMethod(), method.getEndPoint(), null, urlServer);
    this.method = method;
  }

  /**
   * This and the next constructor leave method null, so getMethod returns null for requests built
   * through them.
   */
  public EpriceRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey) {
    super(context, name, method, endpoint, dataKey);
  }

  public EpriceRestRequest(String context, String name, HttpMethod method, String endpoint, String dataKey, String urlServer) {
    super(context, name, method, endpoint, dataKey, urlServer);
  }

  public String getSessionToken() {
    return this.sessionToken;
  }

  public void setSessionToken(String sessionToken) {
    this.sessionToken = sessionToken;
  }

  public ApiMethodEnum getMethod() {
    return this.method;
  }

  public String getConsumerTransactionId() {
    return consumerTransactionId;
  }

  public void setConsumerTransactionId(String consumerTransactionId) {
    this.consumerTransactionId = consumerTransactionId;
  }
}
