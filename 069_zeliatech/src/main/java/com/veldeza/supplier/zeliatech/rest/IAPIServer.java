/*
 * Contract for talking to the Zeliatech service: submitting an order, fetching an order, a
 * delivery note or the freight forwarders, checking credentials, and storing or reading cached
 * AuthTokens. Each remote call takes a RequestParameters object and declares RestException for
 * failures.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;

import java.util.Date;

public interface IAPIServer {
	public SubmitOrderResponse submitOrder(RequestParameters parameters, ZeliatechOrder order) throws RestException;	
	public GetOrderResponse getOrder (RequestParameters parameters) throws RestException;
	public GetDeliveryNoteResponse getDeliveryNote (RequestParameters parameters) throws RestException;
	public GetFreightForwadersResponse getFreightForwaders (RequestParameters parameters) throws RestException;
	public void checkCredential (RequestParameters reqParams) throws RestException;
	public void putCachedToken (String applicationName, AuthToken token, Date expires);
	public AuthToken peekCachedToken (TokenTypeEnum tokenType);
}
