package com.veldeza.supplier.xpres.ftp;

import java.util.List;

import lombok.Generated;
import lombok.Getter;
import lombok.Setter;

@Getter(onMethod = @__(@Generated))
@Setter(onMethod = @__(@Generated))
public class GenericCsvRows<T> {

    private List<T> rows;
    private Class<T> clazz;

}
