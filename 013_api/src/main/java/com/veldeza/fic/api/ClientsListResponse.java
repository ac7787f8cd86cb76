/*
 * Maps one page of a client listing. The data array becomes a list of FicDocumentEntity, and
 * last_page gives the number of the final page, so a caller paging forward can stop once it has
 * read that page.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * One page of clients under "data", with the number of the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ClientsListResponse {
    /**
     * Null, not empty, when the body has no data key.
     */
    private List<FicDocumentEntity> data;
    /**
     * Read from last_page and null when that key is absent, so check for null before comparing
     * against it.
     */
    private Integer lastPage;

    public List<FicDocumentEntity> getData() {
        return data;
    }

    public void setData(List<FicDocumentEntity> data) {
        this.data = data;
    }

    public Integer getLastPage() {
        return lastPage;
    }

    public void setLastPage(Integer lastPage) {
        this.lastPage = lastPage;
    }
}
