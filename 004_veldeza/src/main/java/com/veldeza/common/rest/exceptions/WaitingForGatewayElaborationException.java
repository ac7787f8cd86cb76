package com.veldeza.common.rest.exceptions;

/**
 * The gateway accepted the request but has not finished elaborating it yet; retry later.
 */
public class WaitingForGatewayElaborationException extends RestException {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw body of the response that said elaboration is still running, so the caller can read it
	 * before retrying.
	 */
	private final String responsePayload;

	public WaitingForGatewayElaborationException(String context, String message, String responsePayload) {
		super("WAITING_FOR_GATEWAY_ELABORATION", context, message);
		this.responsePayload = responsePayload;
	}

	public String getResponsePayload() {
		return responsePayload;
	}
}
