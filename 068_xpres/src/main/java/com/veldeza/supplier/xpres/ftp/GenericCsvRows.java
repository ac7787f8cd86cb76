package com.veldeza.supplier.xpres.ftp;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod_ = @Generated)
@Setter(onMethod_ = @Generated)
public class GenericCsvRows<T> {

    private List<T> rows;
    private Class<T> clazz;

}
