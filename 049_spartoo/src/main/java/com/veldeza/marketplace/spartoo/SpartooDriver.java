package com.veldeza.marketplace.spartoo;

import com.veldeza.marketplace.CredentialBundle;
import com.veldeza.marketplace.MarketplaceDriver;

/**
 * Spartoo driver: the launcher's commands go to the base driver; the credential bundle is passed
 * unchanged.
 */
public class SpartooDriver extends MarketplaceDriver {

	/**
	 * No setup of its own; anything the base constructor throws passes through.
	 */
	public SpartooDriver(CredentialBundle credentialBundle) throws Exception {
		super(credentialBundle);
	}
}
