package com.veldeza.marketplace.metro.rest;

/**
 * Has no fields, so it serializes to an empty object.
 */
public class ApiFeedResult {
    //todo: get the failed line errors
}
