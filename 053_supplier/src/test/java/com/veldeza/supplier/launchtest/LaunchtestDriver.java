package com.veldeza.supplier.launchtest;

import com.veldeza.supplier.SupplierDriver;
import com.veldeza.supplier.origin.OriginSupplier;

import java.util.Optional;

import org.json.JSONObject;

/**
 * Minimal supplier driver whose origin answers from the request params only.
 */
public class LaunchtestDriver extends SupplierDriver {

	@Override
	protected Optional<? extends OriginSupplier> _getOriginSupplier() {
		// The origin depends only on the username param; org.json throws JSONException when it is
		// missing.
		return Optional.of(new OriginSupplier() {
			@Override
			public String getOrigin(JSONObject params) {
				return "catalog of " + params.getString("username");
			}
		});
	}
}
