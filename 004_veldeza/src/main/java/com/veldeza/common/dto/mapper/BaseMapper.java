package com.veldeza.common.dto.mapper;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Maps lists between entities and DTOs with the given element functions; a null list maps to
 * null.
 */
public class BaseMapper<E, D> {

    private final Function<E, D> toDto;
    private final Function<D, E> toEntity;

    /**
     * A function may be null only if its direction is never called, since Stream.map rejects a
     * null mapper even for an empty list.
     */
    public BaseMapper(Function<E, D> toDto, Function<D, E> toEntity) {
        this.toDto = toDto;
        this.toEntity = toEntity;
    }

    public List<D> toDto(List<E> entities) {
        if (entities == null) {
            return null;
        }
        return entities.stream().map(toDto).collect(Collectors.toList());
    }

    public List<E> toEntity(List<D> dtos) {
        if (dtos == null) {
            return null;
        }
        return dtos.stream().map(toEntity).collect(Collectors.toList());
    }
}
