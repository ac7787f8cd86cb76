/*
 * Carries a credential, its channel, marketplace and SMTP settings, together with flags that
 * record whether the credential's extra_info JSON or the marketplace settings were changed. The
 * two credential setters rewrite extra_info in place and raise credentialExtraInfoModified only on
 * success, while updateMarketplaceSetting raises marketplaceSettingModified every time. The
 * marketplace and additionalData are kept out of the JSON form, and unknown keys are ignored when
 * reading it.
 */
package com.veldeza.marketplace;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Credential;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.json.MarketplaceSetting;
import com.veldeza.common.model.json.SettingAccessToken;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CredentialBundle {
	public Credential credential;
	public Channel channel;
	/**
	 * Excluded in both directions, so a bundle read back from JSON has a null marketplace, and
	 * getMarketplaceSetting then throws NullPointerException.
	 */
	@JsonIgnore
	public Marketplace marketplace;
	public SmtpConfig smtpConfig;
	public boolean credentialExtraInfoModified = false;
	/**
	 * Plain public flags defaulting to false; skipApiInit changes only through its setter or
	 * direct assignment.
	 */
	public boolean skipApiInit = false;
	private boolean marketplaceSettingModified;
	/**
	 * Held only in memory: never read from or written to JSON.
	 */
	@JsonIgnore
	private ObjectNode additionalData;
	private String sessionId;
	private String signInUrl;
	
	public Credential getCredential() {
		return credential;
	}
	public void setCredential(Credential credential) {
		this.credential = credential;
	}
	public Channel getChannel() {
		return channel;
	}
	public void setChannel(Channel channel) {
		this.channel = channel;
	}
	public SmtpConfig getSmtpConfig() {
		return smtpConfig;
	}
	public void setSmtpConfig(SmtpConfig smtpConfig) {
		this.smtpConfig = smtpConfig;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getSignInUrl() {
		return signInUrl;
	}
	public void setSignInUrl(String signInUrl) {
		this.signInUrl = signInUrl;
	}
	public boolean getCredentialExtraInfoModified() {
		return credentialExtraInfoModified;
	}
	public void setCredentialExtraInfoModified(boolean modified) {
		credentialExtraInfoModified = modified;
	}
	/**
	 * A null or empty extra_info reads as "{}" (see Credential.getExtra_info). If extra_info is not
	 * JSON, or not a JSON object, the exception is swallowed, extra_info stays as it was and the
	 * modified flag is left as it was; it is set to true only once the API type is stored.
	 */
	public void setCredentialApitype(String type) {
		
		try {
			ObjectMapper om = new ObjectMapper();
			JsonNode actualObj = om.readTree(getCredential().getExtra_info());
			ObjectNode extraInfo = ObjectNode.class.cast(actualObj);
			// put replaces any API type already stored and keeps every other key in extra_info.
			extraInfo.put(Credential.ExtraInfoField.API_TYPE.getKey(),type);
			getCredential().setExtra_info(extraInfo.toString());
			credentialExtraInfoModified = true;
		} catch (Exception e) {}
	}
	/**
	 * Stores the token as a nested JSON object under the ACCESS_TOKEN key. As with the API type, a
	 * parse failure leaves extra_info and the modified flag as they were.
	 */
	public void setCredentialAccessToken(SettingAccessToken sae) {
		
		try {
			ObjectMapper om = new ObjectMapper();
			JsonNode actualObj = om.readTree(getCredential().getExtra_info());
			ObjectNode extraInfo = ObjectNode.class.cast(actualObj);
			// The token is printed and parsed back so it is stored as a nested JSON object rather
			// than a quoted string; an existing token under the key is replaced.
			extraInfo.set(Credential.ExtraInfoField.ACCESS_TOKEN.getKey(), om.readTree(om.writeValueAsString(sae)));
			getCredential().setExtra_info(extraInfo.toString());
			credentialExtraInfoModified = true;
		} catch (Exception e) {}
	}
	public boolean getSkipApiInit() {
		return skipApiInit;
	}
	public void setSkipApiInit(boolean skipApiInit) {
		this.skipApiInit = skipApiInit;
	}
	public Marketplace getMarketplace() {
		return marketplace;
	}
	public void setMarketplace(Marketplace marketplace) {
		this.marketplace = marketplace;
	}
	@JsonIgnore
	public MarketplaceSetting getMarketplaceSetting() {
		// Needs a non-null marketplace and delegates each call to _settingAsPOJO.
		return marketplace._settingAsPOJO();
	}
	public boolean isMarketplaceSettingModified() {
		return marketplaceSettingModified;
	}
	public void setMarketplaceSettingModified(
			boolean marketplaceSettingModified) {
		this.marketplaceSettingModified = marketplaceSettingModified;
	}
	public void updateMarketplaceSetting(SettingAccessToken sae) {
		// Unlike the credential setters, the flag is raised without any check, even if the token
		// passed is null or equal to the current one.
		marketplace._settingAsPOJO().setAccessToken(sae);
		marketplaceSettingModified = true;
	}
	@JsonIgnore
	public ObjectNode getAdditionalData() {
		return additionalData;
	}
	@JsonIgnore
	public void setAdditionalData(ObjectNode additionalData) {
		this.additionalData = additionalData;
	}
}
