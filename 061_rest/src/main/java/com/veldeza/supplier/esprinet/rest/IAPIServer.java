/*
 * Contract for an order service client: submit an order, fetch an order or delivery note, list
 * shippers, check credentials, and reach the token cache. Every call except the two cache methods
 * can throw RestException.
 */
package com.veldeza.supplier.esprinet.rest;

import com.veldeza.common.rest.exceptions.RestException;
import com.veldeza.supplier.zeliatech.enums.TokenTypeEnum;
import com.veldeza.supplier.zeliatech.rest.AuthToken;
import com.veldeza.supplier.zeliatech.rest.ZeliatechOrder;

import java.util.Date;

public interface IAPIServer {

	public SubmitOrderResponse submitOrder(RequestParameters params, ZeliatechOrder payload) throws RestException;
	
	public GetOrderResponse getOrder(RequestParameters params) throws RestException;
	
	public GetDeliveryNoteResponse getDeliveryNote(RequestParameters params) throws RestException;
	
	public GetFreightForwadersResponse getFreightForwaders(RequestParameters params) throws RestException;

	public void checkCredential(RequestParameters params) throws RestException;

	/**
	 * Stores under a string key while peekCachedToken looks up by TokenTypeEnum; the keys
	 * EWCServer writes are TokenTypeEnum toString values.
	 */
	public void putCachedToken(String tokenKey, AuthToken token, Date expires);

	public AuthToken peekCachedToken(TokenTypeEnum tokenType);
	
}
