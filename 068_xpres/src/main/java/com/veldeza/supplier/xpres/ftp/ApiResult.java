package com.veldeza.supplier.xpres.ftp;

/**
 * Element type of the error list an ApiHttpError carries; nothing fills it yet.
 */
public class ApiResult {
}
