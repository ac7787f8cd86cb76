/*
 * Maps one api_credential row: name, client id and secret, audience type, status, expiry, an
 * extra_info JSON object and timestamps. setExtra_info parses the stored column text through
 * JsonColumns. getExtra_info puts an empty object in place of null, and _extraInfoAsPOJO converts
 * that object into ApiCredentialExtraInfo. decrypt_ClientSecret is independent of the JSON path
 * and only reads client_secret.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.jwt.enums.JwtAudienceTypeEnum;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.ApiCredentialExtraInfo;
import com.veldeza.common.sro_api.enums.SroApiCredentialStatusEnum;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

import lombok.Getter;
import lombok.Setter;

/**
 * Client credential of the api (sr_master.api_credential); client_secret may be stored encrypted like Credential tokens.
 */
@Getter
@Setter
public class Api_credential implements MasterTable, WithIdAndModified {

	private Long id = 0L;
	private String name;
	private String client_id;
	private String client_secret;
	private JwtAudienceTypeEnum type;
	private SroApiCredentialStatusEnum status;
	private Date expire_at;
	private ObjectNode extra_info;
	private Date created;
	private Date modified;

	/**
	 * The empty object is stored in the field, so keys added through the returned node stay on
	 * this instance.
	 */
	public ObjectNode getExtra_info() {
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	/**
	 * Takes the raw column text, not a node. The id passed along is whatever the field holds when
	 * the setter runs, which is 0 on a fresh object.
	 */
	public void setExtra_info(String extra_info) {
		this.extra_info = JsonColumns.parseObject(extra_info, "api_credential.extra_info", id);
	}

	/**
	 * Goes through getExtra_info, so an unset column gives a POJO converted from an empty object
	 * rather than null.
	 */
	public ApiCredentialExtraInfo _extraInfoAsPOJO() {
		return JsonColumns.MAPPER.convertValue(getExtra_info(), ApiCredentialExtraInfo.class);
	}

	/**
	 * Plain text secret: a value with Credential's encrypted prefix is decrypted with the same key,
	 * any other value is returned as stored.
	 */
	public String decrypt_ClientSecret() {
		if (client_secret == null || !client_secret.startsWith(Credential.encryptedTokenPrefix)) {
			return client_secret;
		}
		try {
			// The prefix is cut off before Base64 decoding. A malformed body throws
			// IllegalArgumentException, which the catch below also wraps.
			byte[] cipherText = Base64.getDecoder().decode(client_secret.substring(Credential.encryptedTokenPrefix.length()));
			return new String(new Credential().tokenEncryption(cipherText, Cipher.DECRYPT_MODE), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any decode or cipher failure becomes an IllegalStateException naming the row id; the
			// stored value is not returned as a fallback.
			throw new IllegalStateException("unable to decrypt client secret of api_credential " + id, e);
		}
	}
}
