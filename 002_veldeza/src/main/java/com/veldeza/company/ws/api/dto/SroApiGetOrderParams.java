/*
 * Filter, paging and output options for an order request as Jackson binds them: camelCase fields
 * map to snake_case keys (startModified to start_modified), null fields are dropped when
 * serialized, and the three list filters are read through StringToListDeserializer.
 */
package com.veldeza.company.ws.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.veldeza.common.model.json.StringToListDeserializer;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SroApiGetOrderParams {
    @JsonDeserialize(using = StringToListDeserializer.class)
    private List<String> code;
    @JsonDeserialize(using = StringToListDeserializer.class)
    private List<String> status;
    /**
     * Date-only pattern, so these four bounds carry no time of day and a value with a time part
     * will not match the pattern.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date endDate;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date startDate;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date startModified;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private Date endModified;
    @JsonDeserialize(using = StringToListDeserializer.class)
    private List<String> tags;
    /**
     * Boxed types let offset and limit stay null when absent, and NON_NULL then leaves them out of
     * any serialized form.
     */
    private Long offset;
    private Long limit;
    /**
     * Output formatting options, exchanged as column_separator, format and write_heading, with no
     * checks on their values here.
     */
    private String columnSeparator;
    private String format;
    private Boolean writeHeading;
}
