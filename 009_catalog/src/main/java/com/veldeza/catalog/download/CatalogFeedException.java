package com.veldeza.catalog.download;

/**
 * A catalog feed that could not be downloaded, with the answer of the server that refused it
 * (its response code and message, when there was an answer at all).
 */
public class CatalogFeedException extends RuntimeException {
	/**
	 * Kept on the exception, so the response code and message must stay serializable.
	 */
	private static final long serialVersionUID = 1L;

	private final String responseCode;
	private final String responseMessage;

	/**
	 * The server's answer goes into the text, e.g. "Feed refused (404: Not Found)", and stays
	 * readable through the getters.
	 */
	public CatalogFeedException(String message, String responseCode, String responseMessage) {
		super(message + " (" + responseCode + ": " + responseMessage + ")");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * For failures with no server answer, both getters return null.
	 */
	public CatalogFeedException(String message, Throwable cause) {
		super(message, cause);
		this.responseCode = null;
		this.responseMessage = null;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}
}
