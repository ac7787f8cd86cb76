package com.veldeza.supplier.cassanova.enums;

/**
 * Enum for the Cassanova's API methods
 *
 */
public enum APIMethodEnum {

	getToken ("POST", "apikey/token"),
	
	getProducts ("GET", "products"),
	
	/**
	 * The "%d" placeholder must be filled with String.format before use; callers passing this
	 * endpoint unformatted would send a literal "%d" in the path.
	 */
	getStock ("GET", "stocks/%d");
	
	//---------------------------------------------------------------------------------------------
	private final String httpMethod;
	private final String endpoint;
	
	/**
	 * Initialize an API Method. 
	 * @param httpMethod The name of the HTTP method to use to invoke the service (e.g., POST, GET)
	 * @param endpoint The method endpoint
	 */
	private APIMethodEnum(String httpMethod, String endpoint) {
		this.httpMethod = httpMethod; 
		this.endpoint = endpoint;
	}
	
	/**
	 * @return The method endpoint
	 */
	public String getEndPoint() {
		return endpoint;
	}
	
	
	/**
	 * @return The name of the HTTP method to use to invoke the service (e.g., POST, GET)
	 */
	public String getHttpMethod() {
		return httpMethod;
	}
	
}
