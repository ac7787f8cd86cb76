/*
 * Extends Credential with four string fields for a view: a credential value, a channel name, a
 * marketplace name and a channel country, each stored and returned as given with no checks.
 */
package com.veldeza.master.ws.view;

import com.veldeza.common.model.db.master.Credential;

public class CredentialView extends Credential {

	/**
	 * Declared in this subclass; getCredential and setCredential here read and write only this
	 * field.
	 */
	private String credential;

	private String channelName;
	private String marketplaceName;
	private String channelCountry;

	public String getCredential() {
		return credential;
	}

	public void setCredential(String credential) {
		this.credential = credential;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public String getMarketplaceName() {
		return marketplaceName;
	}

	public void setMarketplaceName(String marketplaceName) {
		this.marketplaceName = marketplaceName;
	}

	public String getChannelCountry() {
		return channelCountry;
	}

	public void setChannelCountry(String channelCountry) {
		this.channelCountry = channelCountry;
	}

}
