package com.veldeza.amazon_api.sp_api;

/**
 * Holds the request id and the parsed body in final fields. The constructor checks neither one for
 * null.
 */
public class SpApiResponse<T> {

    private final String requestId;

    private final T response;

    public SpApiResponse(String requestId, T response) {
        this.requestId = requestId;
        this.response = response;
    }

    /**
     * Returns the original response object.
     *
     * @return The original response object.
     */
    public T getResponse() {
        return response;
    }

    /**
     * Returns the request Id.
     *
     * @return The request Id.
     */
    public String getRequestId() {
        return requestId;
    }
}
