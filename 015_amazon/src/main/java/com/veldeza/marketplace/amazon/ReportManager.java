/*
 * Runs the Amazon MWS report workflow for one AmazonDriver: it requests a report, polls its
 * processing status, finds its report id, and downloads the content to a file or to a stream the
 * caller supplies. Each public call reads the driver's current credential bundle for the merchant
 * id and auth token and builds an MWS request. It then sends the request in a retry loop that
 * hands every failure to amazon.manageRequestError and logs success, throttling or failure through
 * AmazonEventLogger. The ids pass from one call to the next: getRequestId yields a report request
 * id, getReportRequestStatus and getReportId take it, and the two save methods take the report id.
 * All methods share one lazily built client held in a field.
 */
package com.veldeza.marketplace.amazon;

import com.amazonaws.mws.MarketplaceWebServiceClient;
import com.amazonaws.mws.MarketplaceWebServiceConfig;
import com.amazonaws.mws.MarketplaceWebServiceException;
import com.amazonaws.mws.model.GetReportListRequest;
import com.amazonaws.mws.model.GetReportListResponse;
import com.amazonaws.mws.model.GetReportRequest;
import com.amazonaws.mws.model.GetReportRequestListRequest;
import com.amazonaws.mws.model.GetReportRequestListResponse;
import com.amazonaws.mws.model.GetReportResponse;
import com.amazonaws.mws.model.IdList;
import com.amazonaws.mws.model.ReportInfo;
import com.amazonaws.mws.model.ReportRequestInfo;
import com.amazonaws.mws.model.RequestReportRequest;
import com.amazonaws.mws.model.RequestReportResponse;
import com.amazonaws.mws.model.RequestReportResult;
import com.amazonaws.mws.model.TypeList;
import com.google.common.base.Strings;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceException;
import com.veldeza.marketplace.MpUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;

public class ReportManager {

    /**
     * Built on first use by getClient and then reused by every method of this instance. getClient
     * only builds when this is null, so the channel service URL of the first credential bundle
     * seen stays in force even if the driver's bundle changes later.
     */
    private MarketplaceWebServiceClient client = null;

    /**
     * Supplies credentials, API keys, service URLs and the shared error handling. Its credential
     * bundle is read again on every call rather than kept here.
     */
    private final AmazonDriver amazon;

    public ReportManager(AmazonDriver amazon){
        this.amazon = amazon;
    }

    /**
     * Method to request for a report from Amazon.
     * If Amazon accepts the request, returns a reportRequestId to embed in the list-reports function.
     *
     * @param reportType the unique name of an Amazon report
     * @param fromDate   start date. If null it is set to 30 days before now
     * @param toDate     end date. If null it is set to 1 hour before now
     * @return reportRequestId
     * @throws Exception
     */
    public String getRequestId(String reportType, Date fromDate, Date toDate) throws Exception {
        // Assigned only when Amazon reports the request as submitted; every other outcome goes to
        // amazon.exception instead.
        String ret = "";

        // Example: called at noon with both dates null, the window runs from noon 30 days ago to
        // 11:00 today.
        if (fromDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);
            fromDate = cal.getTime();
        }

        if (toDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.HOUR, -1);
            toDate = cal.getTime();
        }

        // A start later than the end is clamped to the end, so the window is empty rather than
        // reversed; a start two hours after the end becomes equal to the end.
        fromDate = (fromDate.getTime() > toDate.getTime() ? toDate : fromDate);

        CredentialBundle credentialBundle = amazon.getCredentialBundle();
        this.client = getClient(credentialBundle);
        RequestReportRequest request = new RequestReportRequest();
        request.setReportType(reportType);
        request.setStartDate(MpUtils.date2XMLGregorianCalendar(fromDate));
        request.setEndDate(MpUtils.date2XMLGregorianCalendar(toDate));
        request.setMerchant(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());
        // Only the bundle's own channel code is listed, so the report covers that single
        // marketplace.
        List<String> list = new ArrayList<String>();
        list.add(credentialBundle.channel.getChannel_code());
        request.setMarketplaceIdList(new IdList(list));

        RequestReportResponse response = null;
        // Passed to manageRequestError on each failure and replaced with its return value, so its
        // state carries across retries within this call; each new call starts again at 0.
        long timeoutChecker = 0;
        // Loops until a call succeeds. If manageRequestError returns normally, the attempt is
        // logged as throttling and repeated; if it throws a RuntimeException, that is logged and
        // rethrown. The break is reached only after a successful call, so response is set below.
        while (true) {
            try {
                response = client.requestReport(request);
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "requestReport");
            } catch (Exception ex) {
                try {
                    timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".getRequestId", timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "requestReport");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "requestReport");
                    throw re;
                }
            }

            break;
        }

        if (response.isSetRequestReportResult()) {
            RequestReportResult result = response.getRequestReportResult();
            ReportRequestInfo info = result.getReportRequestInfo();
            String status = info.getReportProcessingStatus();
            // Only the _SUBMITTED_ status counts as success; any other status goes to
            // amazon.exception even when an id is present.
            if (info.isSetReportRequestId() && status.equals("_SUBMITTED_"))
                ret = info.getReportRequestId();
            else
                amazon.exception("MP_APP_ERROR", "getRequestId", "Request failed to return report Id");
        } else
            amazon.exception("MP_APP_ERROR", "getRequestId", "Request failed to return report Id");

        return (ret);
    }

    /**
     * Method to get a list of Amazon report request ids that were not downloaded yet
     *
     * @param reportType the report type name
     * @param fromDate   start date. If null, no start date is set
     * @param toDate     end date. If null, no end date is set
     * @return list of available reports as report_request_id;report_id;available date
     * @throws Exception
     */
    public List<String> getReportList(String reportType, Date fromDate, Date toDate) throws Exception {
        List<String> ret;
        ret = new ArrayList<>();

        CredentialBundle credentialBundle = amazon.getCredentialBundle();
        this.client = getClient(credentialBundle);
        GetReportListRequest request = new GetReportListRequest();
        request.setMerchant(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());
        // Restricts the list to the single requested report type.
        request.setReportTypeList(new TypeList());
        request.getReportTypeList().getType().add(reportType);
        // At most 99 entries come back from this one call; no further pages are requested here.
        request.setMaxCount(99);
        // Unlike getRequestId, a null date here adds no bound at all instead of being given a
        // default.
        if (fromDate != null)
            request.setAvailableFromDate(MpUtils.date2XMLGregorianCalendar(fromDate));
        if (toDate != null)
            request.setAvailableToDate(MpUtils.date2XMLGregorianCalendar(toDate));

        long timeoutChecker = 0;
        GetReportListResponse response = null;
        while (true) {
            try {
                response = client.getReportList(request);
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "reportList");
            } catch (MarketplaceWebServiceException ex) {
                try {
                    timeoutChecker = amazon.manageRequestError(ex, "getReportList", timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "reportList");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "reportList");
                    throw re;
                }
            }
            break;
        }
        if (response.isSetGetReportListResult()) {
            // A missing result or an empty list yields an empty return list, not an error.
            if (response.getGetReportListResult().isSetReportInfoList() && response.getGetReportListResult().getReportInfoList().size() > 0) {
                List<ReportInfo> mwsInfos = response.getGetReportListResult().getReportInfoList();
                for (ReportInfo mwsInfo : mwsInfos) {
                    Date availableDate = mwsInfo.getAvailableDate().toGregorianCalendar().getTime();
                    // Each entry is encoded as requestId;reportId;availableDate, with the
                    // available date converted from its XML calendar and formatted by
                    // MpUtils.datetime2mysql.
                    ret.add(mwsInfo.getReportRequestId() + ";" + mwsInfo.getReportId() + ";" +
                            MpUtils.datetime2mysql(availableDate));
                }
            }
        }

        return (ret);
    }

    /**
     * Method to check the status of a previously requested report
     *
     * @param reportRequestId the reportRequestId received from Amazon in the requestReport method
     * @return the report processing status, empty if not available
     * @throws Exception
     */
    public String getReportRequestStatus(String reportRequestId) throws Exception {
        // Calling without the flag keeps the retrying behaviour.
        return getReportRequestStatus(reportRequestId, true);
    }

    /**
     * Method to check the status of a previously requested report
     *
     * @param reportRequestId the reportRequestId received from Amazon in the requestReport method
     * @param retryOnThrolling if false, do not retry when a throttling occurs
     * @return the report processing status, empty if not available
     * @throws Exception
     */
    public String getReportRequestStatus(String reportRequestId, Boolean retryOnThrolling) throws Exception {
        // Returned unchanged when Amazon sends no request info for this id.
        String ret = "";

        CredentialBundle credentialBundle = amazon.getCredentialBundle();
        this.client = getClient(credentialBundle);

        GetReportRequestListRequest request = new GetReportRequestListRequest();
        request.setMerchant(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());
        request.setReportRequestIdList(new IdList());
        // Queries exactly one request id.
        request.getReportRequestIdList().getId().add(reportRequestId);

        GetReportRequestListResponse response = null;
        long timeoutChecker = 0;

        while (true) {
            try {
                response = client.getReportRequestList(request);
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "reportRequestList");
            } catch (Exception ex) {
                try {
                    // Only an explicit Boolean.FALSE passes null in place of the counter; TRUE or
                    // a null flag passes the running counter, as the other methods do.
                    timeoutChecker = amazon.manageRequestError(
                            ex, this.getClass().getName() + ".getReportRequestStatus",
                            Boolean.FALSE.equals(retryOnThrolling) ? null : timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "reportRequestList");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "reportRequestList");
                    throw re;
                }
            }
            break;
        }
        if (response.isSetGetReportRequestListResult()) {
            if (response.getGetReportRequestListResult().isSetReportRequestInfoList() &&
                    response.getGetReportRequestListResult().getReportRequestInfoList().size() > 0) {
                // Only the first entry is read, which fits the single id queried.
                ret = response.getGetReportRequestListResult().getReportRequestInfoList().get(0).getReportProcessingStatus();
            }
        }

        return (ret);
    }

    /**
     * Method to return the reportId required to download a report
     *
     * @param reportRequestId the reportRequestId of a previously requested report
     * @return reportId
     * @throws Exception
     */
    public String getReportId(String reportRequestId) throws Exception {
        // The client is fetched through getClient, so it is built here if no earlier method on
        // this instance has built it.
        GetReportListRequest request;
        GetReportListResponse response = null;
        String ret = "";

        request = new GetReportListRequest();

        CredentialBundle credentialBundle = amazon.getCredentialBundle();
        this.client = getClient(credentialBundle);
        request.setMerchant(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());

        // Filters the report list by request id instead of by type, so the returned entries are
        // those tied to that request.
        request.setReportRequestIdList(new IdList());
        request.getReportRequestIdList().getId().add(reportRequestId);

        long timeoutChecker = 0;
        while (true) {
            try {
                response = client.getReportList(request);
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "reportList");
            } catch (Exception ex) {
                try {
                    timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".getReportId", timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "reportList");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "reportList");
                    throw re;
                }
            }
            break;
        }
        if (response.isSetGetReportListResult() && response.getGetReportListResult().isSetReportInfoList()
                && response.getGetReportListResult().getReportInfoList().size() > 0) {
            // Takes the report id of the first entry; a missing or empty list goes to
            // amazon.exception, with the request id in the message.
            ret = response.getGetReportListResult().getReportInfoList().get(0).getReportId();
        } else
            amazon.exception("MP_APP_ERROR", "getReportId", "Unable to read report id. Report request id=" + reportRequestId);

        return (ret);
    }

    /**
     * Downloads a report into a file
     *
     * @param reportRequestId the reportRequestId of the report
     * @param reportId        the id of the report to download
     * @param fileName        the destination file
     * @return true if the report content was read
     * @throws Exception
     */
    public Boolean saveReportToFile(String reportRequestId, String reportId, String fileName) throws Exception {
        // Becomes true only when the response carries a report result.
        Boolean ret = false;
        GetReportRequest request;
        GetReportResponse response = null;

        // The file is opened, and so created or truncated, before any request is sent, so it
        // exists even when the download fails. Try-with-resources closes it on every exit,
        // including after amazon.exception.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {

            request = new GetReportRequest();
            CredentialBundle credentialBundle = amazon.getCredentialBundle();
            this.client = getClient(credentialBundle);
            request.setReportId(reportId);
            request.setMerchant(credentialBundle.credential.getMerchant_id());
            request.setMWSAuthToken(credentialBundle.credential.getToken());
            // The report body is written to this stream by the client rather than returned in the
            // response object.
            request.setReportOutputStream(fos);

            long timeoutChecker = 0;
            while (true) {
                try {
                    // Like getReportId, this uses the client fetched through getClient above.
                    response = client.getReport(request);
                    new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "report");
                } catch (Exception ex) {
                    try {
                        timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".saveReportToFile", timeoutChecker);
                        new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "report");
                        continue;
                    } catch (RuntimeException re) {
                        new AmazonEventLogger().logException(amazon.getCredentialBundle(), "report");
                        throw re;
                    }
                }

                break;
            }

            // Checked after the loop, which only ends on a successful call.
            if (response.isSetGetReportResult()) {
                ret = true;
            } else
                amazon.exception("MP_APP_ERROR", "saveReportToFile",
                        "Unable to read report content. Report id=" + reportId + ", Report request id=" + reportRequestId);
        }

        return ret;
    }

    /**
     * Downloads a report into the given stream
     *
     * @param reportRequestId the reportRequestId of the report
     * @param reportId        the id of the report to download
     * @param os              the destination stream
     * @return The mime type of the report if exists
     * @throws Exception
     */
    public Optional<String> saveReportToBuffer(String reportRequestId, String reportId, OutputStream os) throws Exception {

        final GetReportRequest request = new GetReportRequest();
        final CredentialBundle credentialBundle = amazon.getCredentialBundle();
        this.client = getClient(credentialBundle);
        request.setReportId(reportId);
        request.setMerchant(credentialBundle.credential.getMerchant_id());
        request.setMWSAuthToken(credentialBundle.credential.getToken());
        // The caller's stream is written to but never closed here, so the caller keeps ownership
        // of it.
        request.setReportOutputStream(os);

        GetReportResponse response = null;
        long timeoutChecker = 0;
        while (true) {
            try {
                response = client.getReport(request);
                new AmazonEventLogger().logOk(amazon.getCredentialBundle(), "report");
                // Breaking inside the try means the loop ends only after a successful call.
                break;
            } catch (Exception ex) {
                try {
                    timeoutChecker = amazon.manageRequestError(ex, this.getClass().getName() + ".saveReportToBuffer", timeoutChecker);
                    new AmazonEventLogger().logThrottling(amazon.getCredentialBundle(), "report");
                    continue;
                } catch (RuntimeException re) {
                    new AmazonEventLogger().logException(amazon.getCredentialBundle(), "report");
                    throw re;
                }
            }
        }

        // A response without a report result ends in a MarketplaceException thrown directly, not
        // routed through amazon.exception.
        if (response != null && response.isSetGetReportResult()) {
            // Reads the HTTP Content-Type header from the response metadata. Only the first value
            // is used, and a missing list, an empty list or an empty first value gives
            // Optional.empty().
            final List<String> contentTypeList = response.getResponseHeaderMetadata().getHeaders().get("Content-Type");
            if (contentTypeList == null || contentTypeList.isEmpty())
                return Optional.empty();

            final String contentType = contentTypeList.get(0);
            if (Strings.isNullOrEmpty(contentType))
                return Optional.empty();

            return Optional.of(contentType);
        } else
            throw new MarketplaceException("MP_APP_ERROR", this.getClass().getSimpleName() + ".saveReportToFile",
                    "Unable to read report content. Report id=" + reportId + ", Report request id=" + reportRequestId
            );
    }

    /**
     * Builds the client from the bundle's channel service URL and the driver's API key, secret,
     * application name and version. Once built, later calls ignore the bundle argument and return
     * the cached client.
     */
    protected MarketplaceWebServiceClient getClient(CredentialBundle credentialBundle) {
        if (this.client == null) {
            MarketplaceWebServiceConfig config = new MarketplaceWebServiceConfig();
            config.setServiceURL(this.amazon.getChannelServiceUrl(credentialBundle.channel.getChannel_code()));
            client = new MarketplaceWebServiceClient(amazon.apiKey, amazon.apiKeySecret,
                    amazon.getVeldeZaMPName(), amazon.getVeldeZaMPVersion(), config);
        }

        return this.client;
    }
}
