/*
 * Copies company entities into CompanyDto for admin listings, one field at a time, for a single
 * entity or for a whole list. The list form calls the single form for each element.
 * runRequestIdMoveCompany has no entity source here and stays null.
 */
package com.veldeza.master.ws.dto.mapper;

import com.veldeza.common.model.db.master.Company;
import com.veldeza.master.ws.dto.CompanyDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper between ENTITY -> DTO for table 'company'.
 */
public class CompanyMapper {

    public static final CompanyMapper INSTANCE = new CompanyMapper();

    public CompanyDto toCompanyDto(Company entity) {
        // A null entity gives null, and this is how null entries in a list come through as null
        // DTOs.
        if (entity == null) return null;

        CompanyDto dto = new CompanyDto();
        dto.setId( entity.getId() );
        dto.setName( entity.getName() );
        dto.setEmail( entity.getEmail() );
        dto.setPec( entity.getPec() );
        dto.setPhone( entity.getPhone() );
        dto.setMobile( entity.getMobile() );
        dto.setFax( entity.getFax() );
        dto.setAddress( entity.getAddress() );
        dto.setCity( entity.getCity() );
        dto.setZip( entity.getZip() );
        dto.setProvince( entity.getProvince() );
        dto.setState( entity.getState() );
        dto.setCountry( entity.getCountry() );
        dto.setVat( entity.getVat() );
        dto.setFiscal_code( entity.getFiscal_code() );
        dto.setInvoice_ecode( entity.getInvoice_ecode() );
        dto.setStatus( entity.getStatus() );
        dto.setArchived( entity.getArchived() );
        dto.setDemo( entity.getDemo() );
        dto.setSchedule_rebuild( entity.getSchedule_rebuild() );
        dto.setRequest_feedback( entity.getRequest_feedback() );
        dto.setAuto_renew( entity.getAuto_renew() );
        dto.setAdwords_track( entity.getAdwords_track() );
        dto.setNote( entity.getNote() );
        dto.setMaintainance_sql( entity.getMaintainance_sql() );
        dto.setServer_sr_company( entity.getServer_sr_company() );
        dto.setDb_sr_company( entity.getDb_sr_company() );
        dto.setRegistration_date( entity.getRegistration_date() );
        dto.setLast_polling_date( entity.getLast_polling_date() );
        dto.setSetting( entity.getSetting() );
        dto.setCreated( entity.getCreated() );
        dto.setModified( entity.getModified() );
        return dto;
    }

    /**
     * A null list gives null; order and null entries are kept.
     */
    public List<CompanyDto> toCompanyDto(List<Company> entityList) {
        if (entityList == null) return null;

        // A new list is built, so the input list is only read and is never changed.
        List<CompanyDto> dtoList = new ArrayList<>();
        for (Company entity : entityList) {
            dtoList.add( toCompanyDto( entity ) );
        }
        return dtoList;
    }
}
