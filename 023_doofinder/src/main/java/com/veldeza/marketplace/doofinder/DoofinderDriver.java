/*
 * Keeps the Google Shopping driver's behaviour, except that product descriptions are sent as empty
 * text.
 */
package com.veldeza.marketplace.doofinder;

import com.veldeza.common.model.db.company.Product;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.googleshopping.GoogleshoppingDriver;

public class DoofinderDriver extends GoogleshoppingDriver {

	public DoofinderDriver(CredentialBundle credentialBundle) throws Exception {
		super(credentialBundle);
	}

	@Override
	protected String getProductDescription(Product product) {
		// Returns an empty string for every product, whatever the product holds.
		return "";
	}	
}
