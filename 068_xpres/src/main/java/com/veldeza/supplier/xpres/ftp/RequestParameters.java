package com.veldeza.supplier.xpres.ftp;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod = @__(@Generated))
@Setter(onMethod = @__(@Generated))
public class RequestParameters {

    private String customerCode;
    private String dailyCounter;
    private String currentDate;
    private List<String> orderRefs;
    private List<String> documentRefs;

}
