package com.veldeza.common.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Province as handed to the supplier drivers, with its abbreviation.
 */
@Getter
@Setter
public class Loc_placeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    /**
     * Plain strings; nothing here checks that the abbreviation matches the name.
     */
    private String county_or_province_abbr;
}
