package com.veldeza.common.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * Permission of an account on one module (sr_module id).
 */
@Getter
@Setter
public class AclDto {

    /**
     * Holds the numeric module id, not the ModuleEnum code string.
     */
    private Long sr_module;

    private String permission;
}
