package com.veldeza.supplier.xpres.ftp;

import com.veldeza.common.ftp.FtpParameters;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod_ = @Generated)
@Setter(onMethod_ = @Generated)
public class XpresFtpParameters extends FtpParameters {

    private String endFilePath;

}
