/*
 * Copies a channel_category record between its entity and DTO forms, field by field in both
 * directions, with list variants that apply the single-item copy to each element. The same
 * eighteen properties are set each way, so a property added to one side needs a line in both
 * methods to survive a round trip. Values are assigned directly, with no formatting or conversion.
 */
package com.veldeza.company.ws.dto.mapper;

import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.company.ws.dto.Channel_categoryDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper between ENTITY <-> DTO for table 'channel_category'
 *
 */
public class Channel_categoryMapper {

    public static final Channel_categoryMapper INSTANCE = new Channel_categoryMapper();

    public Channel_categoryDto toDto(Channel_category entity) {
        // Null input gives null, which the list methods pass through as a null element.
        if (entity == null) return null;

        Channel_categoryDto dto = new Channel_categoryDto();
        dto.setId( entity.getId() );
        dto.setChannel( entity.getChannel() );
        dto.setCategory_level( entity.getCategory_level() );
        dto.setCategory_id( entity.getCategory_id() );
        dto.setParent_id( entity.getParent_id() );
        dto.setPath_id( entity.getPath_id() );
        dto.setPath_name( entity.getPath_name() );
        dto.setName( entity.getName() );
        dto.setIs_leaf( entity.getIs_leaf() );
        dto.setSale_fee_perc( entity.getSale_fee_perc() );
        dto.setSale_fee( entity.getSale_fee() );
        dto.setSale_fee_max( entity.getSale_fee_max() );
        dto.setCreated( entity.getCreated() );
        dto.setModified( entity.getModified() );
        dto.setSale_fee_perc2( entity.getSale_fee_perc2() );
        dto.setSale_fee2( entity.getSale_fee2() );
        dto.setPrice_max( entity.getPrice_max() );
        dto.setRule_type( entity.getRule_type() );

        return dto;
    }

    /**
     * Mirror of toDto: it sets exactly the properties toDto reads, in the same order, so the two
     * methods must be changed together.
     */
    public Channel_category toEntity(Channel_categoryDto dto) {
        if (dto == null) return null;

        Channel_category entity = new Channel_category();
        entity.setId( dto.getId() );
        entity.setChannel( dto.getChannel() );
        entity.setCategory_level( dto.getCategory_level() );
        entity.setCategory_id( dto.getCategory_id() );
        entity.setParent_id( dto.getParent_id() );
        entity.setPath_id( dto.getPath_id() );
        entity.setPath_name( dto.getPath_name() );
        entity.setName( dto.getName() );
        entity.setIs_leaf( dto.getIs_leaf() );
        entity.setSale_fee_perc( dto.getSale_fee_perc() );
        entity.setSale_fee( dto.getSale_fee() );
        entity.setSale_fee_max( dto.getSale_fee_max() );
        entity.setCreated( dto.getCreated() );
        entity.setModified( dto.getModified() );
        entity.setSale_fee_perc2( dto.getSale_fee_perc2() );
        entity.setSale_fee2( dto.getSale_fee2() );
        entity.setPrice_max( dto.getPrice_max() );
        entity.setRule_type( dto.getRule_type() );

        return entity;
    }

    /**
     * The overload is chosen by the static list type. A null list returns null, but an empty list
     * returns a new empty list, so callers must handle both; element order is kept.
     */
    public List<Channel_categoryDto> toDto(List<Channel_category> entityList) {
        if (entityList == null) return null;

        List<Channel_categoryDto> dtoList = new ArrayList<>();
        for (Channel_category entity : entityList) {
            dtoList.add( toDto( entity ) );
        }
        return dtoList;
    }

    /**
     * Same rules as the DTO list overload: null in gives null out, empty in gives an empty list
     * out, and each null element becomes a null entity.
     */
    public List<Channel_category> toEntity(List<Channel_categoryDto> dtoList) {
        if (dtoList == null) return null;

        List<Channel_category> entityList = new ArrayList<>();
        for (Channel_categoryDto dto : dtoList) {
            entityList.add( toEntity( dto ) );
        }
        return entityList;
    }

}
