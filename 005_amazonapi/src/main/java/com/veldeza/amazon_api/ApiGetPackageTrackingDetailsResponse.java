/*
 * Holds the raw reply to a package-tracking call as a T. Subclasses expose the current status,
 * tracking number, carrier code and carrier URL, each as an Optional. They also render the whole
 * raw object as a string.
 */
package com.veldeza.amazon_api;

import com.veldeza.amazon_api.enums.ApiPackageTrackingStatusEnum;

import java.util.Optional;

public abstract class ApiGetPackageTrackingDetailsResponse<T> {
    private T object;

    public ApiGetPackageTrackingDetailsResponse(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }

    public abstract Optional<ApiPackageTrackingStatusEnum> getCurrentStatus();

    public abstract Optional<String> getTrackingNumber();

    public abstract Optional<String> getCarrierCode();

    public abstract Optional<String> getCarrierURL();

    public abstract String getObjectAsString();
}
