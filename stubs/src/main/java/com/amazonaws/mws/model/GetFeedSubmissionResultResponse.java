// Replacement for the unavailable Amazon MWS client library (Reports and Feeds API 2009-01-01).
package com.amazonaws.mws.model;

import com.amazonservices.mws.client.MwsResponse;

public class GetFeedSubmissionResultResponse extends MwsResponse {
}
