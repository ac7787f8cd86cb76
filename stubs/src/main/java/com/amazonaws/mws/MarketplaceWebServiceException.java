// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws;

import com.amazonservices.mws.client.MwsException;

/**
 * Failure of a reports or feeds call, e.g. error code FeedProcessingResultNotReady.
 */
public class MarketplaceWebServiceException extends MwsException {

    private static final long serialVersionUID = 1L;

    public MarketplaceWebServiceException(MwsException e) {
        super(e.getStatusCode(), e.getMessage(), e.getErrorCode(), e.getErrorType(), e.getRequestId(), e.getXML());
        initCause(e.getCause());
    }
}
