package com.veldeza.marketplace.amazon.exceptions;

import com.veldeza.marketplace.MarketplaceException;

/**
 * This exception is thrown when the feed document is already created we just have to retry the feed
 * creation step.
 */
public class RetryCreateFeedException extends MarketplaceException {

    private final String feedDocumentId;

    /**
     * Keeps the already created document id so a retry can reuse it instead of uploading the
     * document again.
     */
    public RetryCreateFeedException(String code, String context, String originalMessage, String feedDocumentId) {
        super(code, context, originalMessage);
        this.feedDocumentId = feedDocumentId;
    }

    public String getFeedDocumentId() {
        return feedDocumentId;
    }
}
