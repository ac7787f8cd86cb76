/*
 * Holds the retry state kept between runs: the awaited report request id, the first-error time,
 * the retry status, the last error code and the retry counter. Jackson serializes it to and from
 * JSON. build parses a stored string, and manageCompatibility maps the two legacy flags and a bare
 * error code onto a retry status. changeStatus, resetBatch, clear and incRetry change the state
 * afterwards. Null fields are left out of the JSON, so an instance whose fields are all null
 * serializes to {} and toString returns an empty string.
 */
package com.veldeza.marketplace.scaboo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldeza.marketplace.scaboo.enums.ListingsReportStatusEnum;
import com.veldeza.marketplace.scaboo.enums.RetryStatusEnum;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScabooSessionData {

    /**
     * A positive value means a listings report is awaited; null, zero or a negative value means
     * none is.
     */
    @JsonProperty("request_id")
    private Integer requestId;

    /**
     * Stored as dateFirstError and holds epoch milliseconds, as set by resetFirstError.
     */
    @JsonProperty("dateFirstError")
    private Long firstError;

    @JsonProperty("retryStatus")
    private RetryStatusEnum status;

    @JsonProperty("lastErrorCode")
    private String lastErrorCode;

    /**
     * Only incRetry raises it and only clear nulls it; resetBatch leaves it, so retries stay
     * counted across batch resets.
     */
    @JsonProperty("retryCounter")
    private Integer retryCounter;

    //-------------BEGIN session compatibility
    //when old session data is converted to new session data, for compatibility issue. these fields are not null:
    //- throttling
    //- retrySendFeed
    //after each conversion these fields must be removed
    @JsonProperty("throttling")
    private Boolean throttling;

    @JsonProperty("retrySendFeed")
    private Boolean retrySendFeed;

    public Boolean getThrottling() {
        return throttling;
    }

    public void setThrottling(Boolean throttling) {
        this.throttling = throttling;
    }

    public Boolean getRetrySendFeed() {
        return retrySendFeed;
    }

    public void setRetrySendFeed(Boolean retrySendFeed) {
        this.retrySendFeed = retrySendFeed;
    }

    /**
     * retrySendFeed is checked after throttling, so when both are true the status ends as
     * batchNotProcessed. The error-code branch runs only if no status is set yet. A numeric code
     * that HttpStatus knows, such as "503", gives httpError. A non-numeric or unknown code throws
     * into the catch, where waiting or processing in any case gives pending and anything else
     * leaves status null.
     */
    @JsonIgnore
    public void manageCompatibility() {
        if (Boolean.TRUE.equals(throttling)) {
            status = RetryStatusEnum.throttling;
        }
        if (Boolean.TRUE.equals(retrySendFeed)) {
            status = RetryStatusEnum.batchNotProcessed;
        }
        if (!StringUtils.isBlank(lastErrorCode) && status == null) {
            try {
                HttpStatus.valueOf(Integer.valueOf(lastErrorCode));
                status = RetryStatusEnum.httpError;
            } catch (Exception e1) {
                if (
                        ListingsReportStatusEnum.waiting.toString().equalsIgnoreCase(lastErrorCode) || ListingsReportStatusEnum.processing.toString().equalsIgnoreCase(lastErrorCode)) {
                    status = RetryStatusEnum.pending;
                }
            }
        }
        // Nulling both legacy flags keeps them out of the next serialization, because null fields
        // are not written.
        throttling = null;
        retrySendFeed = null;
    }

    //------------END session compatibility

    public Integer getRetryCounter() {
        return retryCounter;
    }

    public void setRetryCounter(Integer retryCounter) {
        this.retryCounter = retryCounter;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public Long getFirstError() {
        return firstError;
    }

    public void setFirstError(Long firstError) {
        this.firstError = firstError;
    }

    public RetryStatusEnum getStatus() {
        return status;
    }

    public void setStatus(RetryStatusEnum status) {
        this.status = status;
    }

    public String getLastErrorCode() {
        return lastErrorCode;
    }

    public void setLastErrorCode(String lastErrorCode) {
        this.lastErrorCode = lastErrorCode;
    }

    @JsonIgnore
    public void changeStatus(RetryStatusEnum status) {
        // The batch is reset before the counter is raised and the status is set, so the reset
        // cannot wipe the new status. batchNotProcessed clears requestId, firstError and
        // lastErrorCode, then raises retryCounter from null to 1. partialErrors clears the batch
        // but leaves the counter, and throttling only sets the status.
        if (status.isResetBatchId()) {
            resetBatch();
        }
        if (status.isLimitedRetry()) {
            incRetry();
        }
        setStatus(status);
    }

    @JsonIgnore
    public boolean isWaitingForListingsReport() {
        return requestId != null && requestId > 0;
    }

    @JsonIgnore
    public void resetStatus() {
        status = null;
        lastErrorCode = null;
    }

    @JsonIgnore
    public void resetFirstError() {
        // Stamps the current time rather than clearing it; only resetBatch and clear null it.
        firstError = new Date().getTime();
    }

    @JsonIgnore
    public Boolean isProductRequired() {
        // && binds tighter than ||. Every status has needProduct set, so any non-null status or a
        // positive request id gives true.
        return status != null && status.isNeedProduct() || (requestId != null && requestId > 0);
    }

    @JsonIgnore
    public void clear() {
        status = null;
        requestId = null;
        firstError = null;
        lastErrorCode = null;
        retryCounter = null;
    }

    @JsonIgnore
    public void resetBatch() {
        status = null;
        requestId = null;
        firstError = null;
        lastErrorCode = null;
    }

    @JsonIgnore
    public void incRetry() {
        // A null counter counts as zero, so the first call stores 1.
        if (retryCounter == null) {
            retryCounter = 0;
        }
        retryCounter++;
    }

    @JsonIgnore
    public static ScabooSessionData build(String data) {
        try {
            return new ObjectMapper().readValue(data, ScabooSessionData.class);
        } catch (Exception ex) {

        }
        return new ScabooSessionData();
    }

    @Override
    @JsonIgnore
    public String toString() {
        try {
            JSONObject o = new JSONObject(new ObjectMapper().writeValueAsString(this));
            // An empty JSON object is returned as an empty string.
            return o.length() > 0 ? o.toString() : "";
        } catch (Exception e) {
            return "error converting session data";
        }
    }

}
