/*
 * Jackson model of a create-feed-document reply, holding a feed document id and a url string. It
 * has no payload wrapper and no errors list, so both keys must sit at the top level of the JSON to
 * be bound.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateFeedDocumentResponse 
{
    private String feedDocumentId;
    private String url;
    public String getFeedDocumentId() {
        return feedDocumentId;
    }
    public void setFeedDocumentId(String feedDocumentId) {
        this.feedDocumentId = feedDocumentId;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }   
}
