package com.veldeza.supplier.xpres.ftp;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod = @__(@Generated))
@Setter(onMethod = @__(@Generated))
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateOrderResult {

    //names
    private String fileOrder;
    private String fileEnd;
    //date and counter
    @JsonIgnore
    private String refDate;
    @JsonIgnore
    private String refCounter;
    //xml
    @JsonIgnore
    private String requestPayload;
    //errors
    @JsonIgnore
    private List<String> errors;

}
