/*
 * Jackson holder for one page of the issued-documents list, with the same ignore-unknown,
 * omit-null and snake_case rules as the other FIC types. The documents arrive under data, and the
 * paging numbers arrive as current_page and last_page.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * One page of issued documents under "data", with the number of the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetIssuedDocumentListResponse {
    private List<FicDocumentData> data;
    /**
     * Null when the reply omits current_page; a caller paging through results compares it with
     * lastPage to know when to stop.
     */
    private Integer currentPage;
    private Integer lastPage;

    public List<FicDocumentData> getData() {
        return data;
    }

    public void setData(List<FicDocumentData> data) {
        this.data = data;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    public Integer getLastPage() {
        return lastPage;
    }

    public void setLastPage(Integer lastPage) {
        this.lastPage = lastPage;
    }
}
