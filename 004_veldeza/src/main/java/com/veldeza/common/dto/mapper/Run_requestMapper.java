/*
 * Copies a run_request entity into its DTO one property at a time. Lists are mapped by handing the
 * single-entity method to a shared BaseMapper, so mapping goes only toward the DTO.
 */
package com.veldeza.common.dto.mapper;

import com.veldeza.common.dto.Run_requestDto;
import com.veldeza.common.model.db.company.Run_request;

import java.util.List;

/**
 * Mapper between ENTITY -> DTO for table 'run_request'.
 */
public class Run_requestMapper {

    public static final Run_requestMapper INSTANCE = new Run_requestMapper();

    /**
     * this::toDto resolves to the single-entity overload. No reverse function is given, since this
     * class offers only entity-to-DTO methods.
     */
    private final BaseMapper<Run_request, Run_requestDto> lists = new BaseMapper<>(this::toDto, null);

    public Run_requestDto toDto(Run_request entity) {
        if (entity == null) return null;

        Run_requestDto dto = new Run_requestDto();
        dto.setId( entity.getId() );
        dto.setAccount( entity.getAccount() );
        dto.setCompany( entity.getCompany() );
        dto.setObject_ids( entity.getObject_ids() );
        dto.setObject_type( entity.getObject_type() );
        dto.setOperation( entity.getOperation() );
        dto.setArguments( entity.getArguments() );
        dto.setStatus( entity.getStatus() );
        dto.setExit_code( entity.getExit_code() );
        dto.setMessage( entity.getMessage() );
        dto.setDescription( entity.getDescription() );
        dto.setPriority( entity.getPriority() );
        dto.setRun_start( entity.getRun_start() );
        dto.setRun_end( entity.getRun_end() );
        dto.setCreated( entity.getCreated() );
        dto.setModified( entity.getModified() );
        return dto;
    }

    /**
     * A null list returns null, and a null element maps to a null DTO, through BaseMapper and the
     * null check in the single-entity method.
     */
    public List<Run_requestDto> toDto(List<Run_request> entityList) {
        return lists.toDto( entityList );
    }
}
