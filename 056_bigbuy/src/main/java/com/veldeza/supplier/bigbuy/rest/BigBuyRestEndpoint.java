/*
 * Contract for issuing a GET request and passing the response entity to a consumer.
 */
package com.veldeza.supplier.bigbuy.rest;

import java.util.function.Consumer;

import org.apache.http.HttpEntity;

public interface BigBuyRestEndpoint {

    public void get(String uri, Consumer<HttpEntity> inputStreamConsumer);

}
