/*
 * Contract for sending an EbayXmlRequest and getting the reply as JSON, along with an optional
 * trace. The second overload takes a separate trace flag next to the request's own flag.
 * RequestTrace holds a reference string, which EbayRequestTracer fills with a temporary file's
 * absolute path.
 */
package com.veldeza.marketplace.ebay.xml;

import com.veldeza.marketplace.MarketplaceException;

import java.util.Optional;

import org.json.JSONObject;

public interface EbayXmlRequestService {

    String getApiVersion();

    EbayXmlResponse xmlRequest(EbayXmlRequest ebayXmlRequest) throws MarketplaceException;
    EbayXmlResponse xmlRequest(EbayXmlRequest ebayXmlRequest, Boolean traceEnabled) throws MarketplaceException;

    class RequestTrace {
        private final String referal;

        public String getReferal() {
            return referal;
        }

        public RequestTrace(String referal) {
            this.referal = referal;
        }
    }

    class EbayXmlResponse {

        private final JSONObject response;
        /**
         * Empty when tracing was off or the trace file could not be written.
         */
        private final Optional<RequestTrace> requestTrace;

        public EbayXmlResponse(JSONObject response, Optional<RequestTrace> requestTrace) {
            this.response = response;
            this.requestTrace = requestTrace;
        }

        public JSONObject getResponse() {
            return response;
        }

        public Optional<RequestTrace> getRequestTrace() {
            return requestTrace;
        }
    }
}
