/*
 * Plain Lombok bean that Run_requestMapper fills field by field from a run_request row. Arguments
 * stays a Jackson JsonNode tree, so it is written as nested JSON.
 */
package com.veldeza.common.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Run request as shown to the web client.
 */
@Getter
@Setter
public class Run_requestDto {

    private Long id;

    private Long account;

    private Long company;

    private String object_ids;

    private String object_type;

    private String operation;

    private JsonNode arguments;

    private String status;

    private String exit_code;

    private String message;

    private String description;

    private Integer priority;

    private Date run_start;

    private Date run_end;

    private Date created;

    private Date modified;
}
