/*
 * Reports the processing state of an uploaded feed file: its id and file name, status, report file
 * name, creation time and reject reason.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.veldeza.marketplace.metro.enums.FeedStatusEnum;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeedStatusResponse {

    private String   id;
    private String   filename;

    /**
     * The status arrives as an object rather than a plain string, so this deserializer pulls
     * internalStatus out of it; writing the field does not pass through it.
     */
    @JsonDeserialize(using = FeedStatusEnumDeserializer.class)
        private FeedStatusEnum status;
    private String               reportFileName;
    /**
     * Seconds precision with a zone offset, the same pattern as ApiShippingGroup.createdAt.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
          private Date               createdAt;
    private String               rejectReason;

}
