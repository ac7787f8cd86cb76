// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws;

import com.amazonaws.mws.model.GetFeedSubmissionResultRequest;
import com.amazonaws.mws.model.GetFeedSubmissionResultResponse;
import com.amazonaws.mws.model.GetReportListRequest;
import com.amazonaws.mws.model.GetReportListResponse;
import com.amazonaws.mws.model.GetReportRequest;
import com.amazonaws.mws.model.GetReportRequestListRequest;
import com.amazonaws.mws.model.GetReportRequestListResponse;
import com.amazonaws.mws.model.GetReportResponse;
import com.amazonaws.mws.model.RequestReportRequest;
import com.amazonaws.mws.model.RequestReportResponse;
import com.amazonaws.mws.model.SubmitFeedRequest;
import com.amazonaws.mws.model.SubmitFeedResponse;
import com.amazonservices.mws.client.MwsConnection;
import com.amazonservices.mws.client.MwsException;
import com.amazonservices.mws.client.MwsRequest;
import com.amazonservices.mws.client.MwsResponse;
import com.google.common.io.CountingOutputStream;

/**
 * Reports and feeds calls, signed POSTs to the service URL root. Documents (feed results,
 * reports) are written to the output stream of the request.
 */
public class MarketplaceWebServiceClient {

    private static final String PATH = "/";
    private static final String VERSION = "2009-01-01";

    private final MwsConnection connection;

    public MarketplaceWebServiceClient(String accessKey, String secretKey, String applicationName, String applicationVersion,
            MarketplaceWebServiceConfig config) {
        this.connection = new MwsConnection(config.getServiceURL(), accessKey, secretKey, applicationName, applicationVersion);
    }

    /**
     * Each call is tried once, unlike the library's client, which retries 500 and 503 answers up
     * to its configured error retry count.
     */
    private <T extends MwsResponse> T call(MwsRequest request, Class<T> cls) throws MarketplaceWebServiceException {
        try {
            return connection.call(PATH, VERSION, request, cls);
        } catch (MwsException e) {
            throw new MarketplaceWebServiceException(e);
        }
    }

    public SubmitFeedResponse submitFeed(SubmitFeedRequest request) throws MarketplaceWebServiceException {
        try {
            MwsConnection.Result res = connection.execute(PATH, VERSION, request, request.getFeedContent(), request.getContentMD5(), null);
            SubmitFeedResponse response = com.amazonservices.mws.client.MwsXml.bind(res.body, SubmitFeedResponse.class);
            response.setXML(res.body);
            response.setHeaders(res.headers);
            return response;
        } catch (MwsException e) {
            throw new MarketplaceWebServiceException(e);
        }
    }

    public GetFeedSubmissionResultResponse getFeedSubmissionResult(GetFeedSubmissionResultRequest request) throws MarketplaceWebServiceException {
        try {
            MwsConnection.Result res = connection.execute(PATH, VERSION, request, null, null, request.getFeedSubmissionResultOutputStream());
            // This response holds only headers, unlike the library's, which also fills a result
            // with the Content-MD5 of the written document.
            GetFeedSubmissionResultResponse response = new GetFeedSubmissionResultResponse();
            response.setHeaders(res.headers);
            return response;
        } catch (MwsException e) {
            throw new MarketplaceWebServiceException(e);
        }
    }

    public RequestReportResponse requestReport(RequestReportRequest request) throws MarketplaceWebServiceException {
        return call(request, RequestReportResponse.class);
    }

    public GetReportListResponse getReportList(GetReportListRequest request) throws MarketplaceWebServiceException {
        return call(request, GetReportListResponse.class);
    }

    public GetReportRequestListResponse getReportRequestList(GetReportRequestListRequest request) throws MarketplaceWebServiceException {
        return call(request, GetReportRequestListResponse.class);
    }

    public GetReportResponse getReport(GetReportRequest request) throws MarketplaceWebServiceException {
        try {
            CountingOutputStream out = new CountingOutputStream(request.getReportOutputStream());
            // The downloaded report's Content-MD5 is not checked, unlike the library's client,
            // which throws on a mismatch.
            MwsConnection.Result res = connection.execute(PATH, VERSION, request, null, null, out);
            // isSetGetReportResult on this response only tells whether any bytes were written.
            return new GetReportResponse(res.headers, out.getCount() > 0);
        } catch (MwsException e) {
            throw new MarketplaceWebServiceException(e);
        }
    }
}
