/*
 * Test driver with just enough behaviour for a launcher run. It declares one setting key, accepts
 * only one fixed username, and marks every uploaded listing as done.
 */
package com.veldeza.marketplace.launchtest;

import com.veldeza.common.model.json.FieldSettingConstraint;
import com.veldeza.common.model.json.ParsedEntity;
import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.ListingsBundle;
import com.veldeza.marketplace.MarketplaceDriver;
import com.veldeza.marketplace.SystemBundle;

import java.util.Map;

/**
 * Minimal driver found by name ("Launchtest") the way MarketplaceDriver looks drivers up.
 */
public class LaunchtestDriver extends MarketplaceDriver {

	public LaunchtestDriver(CredentialBundle credentialBundle) {
		super(credentialBundle);
	}

	public static ParsedEntity getSettingKeys(ParsedEntity parsedEntity) {
		// Map.of builds an immutable one-entry map for the single launchtest_key constraint.
		parsedEntity.setFieldConstraints(Map.of("launchtest_key", new FieldSettingConstraint(true, false, "launchtest_default", false)));
		return parsedEntity;
	}

	@Override
	public Boolean checkCredential() {
		// Calling equals on the literal means a null username gives false, not a
		// NullPointerException.
		return "mario".equals(credentialBundle.getCredential().getUsername());
	}

	@Override
	public ListingsBundle uploadProducts(SystemBundle systemBundle, ListingsBundle listingsBundle) {
		// Listings are changed in place and the same bundle is returned, so the caller sees status
		// done on its own objects.
		listingsBundle.getListingBundles().forEach(listingBundle -> listingBundle.getListing().setStatus("done"));
		return listingsBundle;
	}
}
