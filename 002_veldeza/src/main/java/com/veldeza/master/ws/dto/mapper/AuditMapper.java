/*
 * Builds an audit entity from its DTO by copying the fields one to one. The type enum is turned
 * into its name string on the way.
 */
package com.veldeza.master.ws.dto.mapper;

import com.veldeza.common.model.db.master.Audit;
import com.veldeza.ws.dto.AuditDto;

/**
 * Mapper between ENTITY <-> DTO for table 'audit'; the consumers set is not stored.
 */
public class AuditMapper {

    public static final AuditMapper INSTANCE = new AuditMapper();

    public Audit toEntity(AuditDto dto) {
        if (dto == null) return null;

        Audit entity = new Audit();
        // A null DTO id is skipped, so it never overwrites the id the entity starts with.
        if (dto.getId() != null) {
            entity.setId( dto.getId() );
        }
        entity.setAccount( dto.getAccount() );
        entity.setCompany( dto.getCompany() );
        entity.setIp_address( dto.getIp_address() );
        // The enum is stored as its name() string; a null type stays null.
        entity.setType( dto.getType() != null ? dto.getType().name() : null );
        entity.setTimestamp( dto.getTimestamp() );
        entity.setData( dto.getData() );
        entity.setRequest_id( dto.getRequest_id() );
        entity.setOperation( dto.getOperation() );
        return entity;
    }
}
