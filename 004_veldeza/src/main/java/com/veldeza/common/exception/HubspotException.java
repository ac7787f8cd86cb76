/*
 * Error tagged for HubSpot API calls, built either from plain strings or from the two nested
 * enums; enum arguments become their constant names through toString, so ALREADY_EXISTS gives the
 * code text "ALREADY_EXISTS".
 */
package com.veldeza.common.exception;

public class HubspotException extends BaseException {

	private static final long serialVersionUID = -7497717628243089664L;

	public enum HubspotExceptionContext {

		HUBSPOT_API,

	}

	public enum HubspotExceptionCode {

        ALREADY_EXISTS,


	}



    /**
     * @param code
     * @param context
     * @param originalMessage
     */
    public HubspotException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
    }



    /**
     * @param code
     * @param context
     * @param originalMessage
     */
    public HubspotException(String code, HubspotExceptionContext context, String originalMessage) {
		// A null context enum fails here with NullPointerException, before the superclass
		// constructor runs.
		super(code, context.toString(), originalMessage);
    }

    /**
     * @param code
     * @param context
     * @param originalMessage
     */
    public HubspotException(HubspotExceptionCode code, HubspotExceptionContext context, String originalMessage) {
		super(code.toString(), context.toString(), originalMessage);

    }	
}
