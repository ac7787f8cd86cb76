/*
 * Supplies the catalog origin for this supplier through SupplierDriver's origin hook. Each call
 * builds a new origin supplier.
 */
package com.veldeza.supplier.brandsdistribution;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.brandsdistribution.origin.BrandsdistributionOriginSupplier;

import java.util.Optional;

/**
 * Brandsdistribution supplier driver: catalog retrieval through BrandsdistributionOriginSupplier.
 */
public class BrandsdistributionDriver extends SupplierDriver {

    /**
     * connectionTimeout, communicationTimeout and companyDataRepository are not declared in this
     * class and come from SupplierDriver.
     */
    protected Optional<BrandsdistributionOriginSupplier> _getOriginSupplier() {
        return Optional.of(new BrandsdistributionOriginSupplier(connectionTimeout, communicationTimeout, companyDataRepository));
    }

}
