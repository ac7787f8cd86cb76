/*
 * Builds a RestRequest that takes its HTTP method from an ApiMethodEnum, with the last two
 * arguments fixed.
 */
package com.veldeza.billing.fatturapro.api;

import com.veldeza.billing.fatturapro.enums.ApiMethodEnum;
import com.veldeza.common.rest.RestRequest;

public class FpRestRequest extends RestRequest{

    public FpRestRequest(String context, String name, ApiMethodEnum methodEnum) {
        super(context, name, methodEnum.getHttpMethod(), "", null);
    }
}
