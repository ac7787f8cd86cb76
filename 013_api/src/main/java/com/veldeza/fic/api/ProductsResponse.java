/*
 * Jackson holder for one page of products read from FIC. The products arrive under data and the
 * page count arrives as last_page; unknown keys are ignored and null fields are not written.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * One page of products under "data", with the number of the last page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProductsResponse {
    private List<FicProductEntity> data;
    /**
     * Null if the reply has no last_page, so a paging loop must treat null as its own case.
     */
    private Integer lastPage;

    public List<FicProductEntity> getData() {
        return data;
    }

    public void setData(List<FicProductEntity> data) {
        this.data = data;
    }

    public Integer getLastPage() {
        return lastPage;
    }

    public void setLastPage(Integer lastPage) {
        this.lastPage = lastPage;
    }
}
