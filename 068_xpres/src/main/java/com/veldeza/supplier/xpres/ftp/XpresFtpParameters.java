package com.veldeza.supplier.xpres.ftp;

import com.veldeza.common.ftp.FtpParameters;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod = @__(@Generated))
@Setter(onMethod = @__(@Generated))
public class XpresFtpParameters extends FtpParameters {

    private String endFilePath;

}
