/*
 * Jackson data holder for one company from the FIC companies reply. Unknown JSON keys are ignored,
 * null fields are left out when writing, and camelCase fields map to snake_case keys, so taxCode
 * reads tax_code and controlledCompanies reads controlled_companies. Because the list holds the
 * same type, a whole tree of companies is read in one pass.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.fic.api.enums.FicCompanyTypeEnum;

import java.util.List;

/**
 * Company the authorized user can work on; an accountant lists its controlled companies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FicUserCompany {
    private Integer id;
    private String name;
    private FicCompanyTypeEnum type;
    private String taxCode;
    /**
     * Null when the reply has no controlled_companies key. Each entry may itself carry further
     * controlled companies.
     */
    private List<FicUserCompany> controlledCompanies;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FicCompanyTypeEnum getType() {
        return type;
    }

    public void setType(FicCompanyTypeEnum type) {
        this.type = type;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public List<FicUserCompany> getControlledCompanies() {
        return controlledCompanies;
    }

    public void setControlledCompanies(List<FicUserCompany> controlledCompanies) {
        this.controlledCompanies = controlledCompanies;
    }
}
