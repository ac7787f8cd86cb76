/*
 * Jackson model of a feed: its id, type, marketplaces, creation time, processing status and result
 * document id.
 */
package com.veldeza.amazon_api.sp_api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.amazon_api.sp_api.enums.SpApiProcessingStatusEnum;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Feed as returned by getFeed and getFeeds; resultFeedDocumentId is set once processing ends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
public class SpApiFeed {

    private String feedId;
    private String feedType;
    private List<String> marketplaceIds;
    private Date createdTime;
    private SpApiProcessingStatusEnum processingStatus;
    /**
     * Stays null when the response omits it, so check for null before use.
     */
    private String resultFeedDocumentId;
}
