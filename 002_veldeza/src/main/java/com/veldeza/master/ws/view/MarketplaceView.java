/*
 * Extends Marketplace with extra view fields: a credentials number, pre-sales and post-sales
 * flags, a status string and an allowed flag. All are wrapper types with no initializer, so each
 * reads null until its setter runs.
 */
package com.veldeza.master.ws.view;

import com.veldeza.common.model.db.master.Marketplace;

public class MarketplaceView extends Marketplace {

	/**
	 * An Integer, so it holds a number rather than Credential objects.
	 */
	private Integer credentials;

	private Boolean preSales;
	private Boolean postSales;
	private String status;
	private Boolean allowed;

	public Integer getCredentials() {
		return credentials;
	}

	public void setCredentials(Integer credentials) {
		this.credentials = credentials;
	}

	public Boolean getPreSales() {
		return preSales;
	}

	public void setPreSales(Boolean preSales) {
		this.preSales = preSales;
	}

	public Boolean getPostSales() {
		return postSales;
	}

	public void setPostSales(Boolean postSales) {
		this.postSales = postSales;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean getAllowed() {
		return allowed;
	}

	public void setAllowed(Boolean allowed) {
		this.allowed = allowed;
	}

}
