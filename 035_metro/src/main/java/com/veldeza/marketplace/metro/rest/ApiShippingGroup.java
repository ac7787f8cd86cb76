/*
 * Identifies a shipping group by id and name, with its creation time.
 */
package com.veldeza.marketplace.metro.rest;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiShippingGroup {

          private String  shippingGroupId;
          private String   shippingGroupName;
          /**
           * Unlike the inventory timestamp this pattern has no milliseconds, so a value carrying a
           * fraction of a second does not match it.
           */
          @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ssXXX")
          private Date     createdAt;
}
