package com.veldeza.common.dto;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Country as handed to the drivers: name, ISO codes and the alternative names by language.
 */
@Getter
@Setter
public class Loc_countryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String iso_alpha_2;

    private String iso_alpha_3;

    /**
     * Starts empty rather than null. Keys are languages, each with its list of names.
     */
    private Map<String, List<String>> alternativeNames = new HashMap<>();
}
