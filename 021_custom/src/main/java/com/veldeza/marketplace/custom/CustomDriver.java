/*
 * Adds no behavior of its own, passing its credential bundle to the base driver constructor and
 * letting any exception it throws propagate.
 */
package com.veldeza.marketplace.custom;

import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;

public class CustomDriver extends MarketplaceDriver {
    public CustomDriver(CredentialBundle credentialBundle) throws Exception {
        super(credentialBundle);
    }
}
