/*
 * Holds one stored credential record: owner ids, login fields, API keys, a token, status, context
 * and a JSON extra_info text. When marketplace is 2, two secrets are changed by the lifecycle
 * hooks: the token field and the ACCESS_TOKEN entry inside extra_info. onPrePersist encrypts plain
 * values with AES under the class's fixed key, Base64-encodes them without padding and prepends
 * encryptedTokenPrefix. onPostLoad strips that prefix, decodes and decrypts. The prefix is how
 * both hooks tell encrypted values from plain ones, so blank values and values already in the
 * target form are left alone.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.model.EntityBase;
import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.json.SettingAccessToken;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields start as empty strings, 0L, STATUS.NONE or CONTEXT.NONE, so getters return non-null
 * values unless a setter was given null.
 */
public class Credential extends EntityBase implements MasterTable, WithIdAndModified {
	private final static Logger logger = LoggerFactory.getLogger(Credential.class);

	/**
	 * String values meant for the status field; nothing in this class checks status against them.
	 */
	public static final class STATUS {
		public static final String NONE = "none";
		public static final String VALID = "valid";
		public static final String INVALID = "invalid";
		public static final String PENDING = "pending";
		public static final String DISABLED = "disabled";
		public static final String BLOCKED = "blocked";

	}

	/**
	 * String values meant for the context field, which starts as NONE.
	 */
	public static final class CONTEXT {
		public static final String NONE = "none";
		public static final String SANDBOX = "sandbox";
		public static final String PRODUCTION = "production";
	}

	private Long company = 0L;
	private Long marketplace = 0L;
	private Long channel = 0L;
	private String marketplace_area = "";
	private String username = "";
	private String password = "";
	private String email = "";

	private String api_key = "";
	private String api_key_secret = "";

	private String token = "";
	private String merchant_id = "";
	private String url = "";
	private String status = STATUS.NONE;
	private String extra_info = "";
	private String context = CONTEXT.NONE;

	private String marketplace_app_id = "";
	private String label = "";



	public Long getCompany() {
		return company;
	}

	public void setCompany(Long company) {
		this.company = company;
	}

	public Long getMarketplace() {
		return marketplace;
	}

	public void setMarketplace(Long marketplace) {
		this.marketplace = marketplace;
	}


	public Long getChannel() {
		return channel;
	}

	public void setChannel(Long channel) {
		this.channel = channel;
	}

	public String getMarketplace_area() {
		return marketplace_area;
	}

	public void setMarketplace_area(String marketplace_area) {
		this.marketplace_area = marketplace_area;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getApi_key() {
		return api_key;
	}

	public void setApi_key(String api_key) {
		this.api_key = api_key;
	}

	public String getApi_key_secret() {
		return api_key_secret;
	}

	public void setApi_key_secret(String api_key_secret) {
		this.api_key_secret = api_key_secret;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMerchant_id() {
		return merchant_id;
	}

	public void setMerchant_id(String merchant_id) {
		this.merchant_id = merchant_id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Null or empty extra_info is replaced by "{}" and stored back, so a read can change the
	 * field; both hooks rely on this to parse a JSON object.
	 */
	public String getExtra_info() {
		if(Strings.isNullOrEmpty(extra_info))
			extra_info = "{}";
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getMarketplace_app_id() {
		return marketplace_app_id;
	}

	public void setMarketplace_app_id(String marketplace_app_id) {
		this.marketplace_app_id = marketplace_app_id;
	}

	/**
	 * Marks a value as already encrypted; both hooks test startsWith against it to choose between
	 * encrypting, decrypting and leaving the value as it is.
	 */
	@Transient
	public static final String encryptedTokenPrefix = "sr.enc.token.";

	/**
	 * Its bytes, taken with the platform default charset, form the AES key; AES accepts only 16,
	 * 24 or 32 key bytes, otherwise cipher.init throws.
	 */
	@Transient
	private final String encryptionKey128bit = "CHANGE_ME_16BYTE";

	/**
	 * Builds a new Cipher on each call and runs the whole input through doFinal; mode is
	 * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE, and a wrong key or corrupt input surfaces as an
	 * exception to the caller.
	 */
	@Transient
	public byte[] tokenEncryption(byte[] input, int mode) throws Exception {
		byte[] encryptionKeyBytes = encryptionKey128bit.getBytes();
		Cipher cipher = Cipher.getInstance("AES");
		SecretKey secretKey = new SecretKeySpec(encryptionKeyBytes, "AES");
		cipher.init(mode, secretKey);
		return cipher.doFinal(input);
	}

	//legge e decifre i token
	@Override
	public void onPostLoad() {
		// Only marketplace 2 is handled; any other record loads unchanged, and marketplace must
		// not be null here because compareTo is called on it.
		if (marketplace.compareTo(2L) == 0) {
			String decryptedToken = token;
			/********** decrypt token *************/
			try {
				// A blank token stays as it is, and a token without the prefix is taken as plain
				// text and kept.
				if (StringUtils.isBlank(decryptedToken)) {
					// keep token value
				} else if (decryptedToken.startsWith(encryptedTokenPrefix)) {
					String usefulPart = decryptedToken.substring(encryptedTokenPrefix.length());
					// The Base64 decoder accepts the unpadded text that onPrePersist writes, so no
					// padding has to be restored before decrypting.
					byte[] cipherText = tokenEncryption(Base64.getDecoder().decode(usefulPart.getBytes("UTF-8")), Cipher.DECRYPT_MODE);
					decryptedToken = new String(cipherText);
				}
			} catch (Exception e) {
			}
			// If decoding or decryption threw, decryptedToken still holds the stored value, so
			// token keeps its prefixed form.
			token = decryptedToken;
			/*********** end of decrypt token ************/
			/********** decrypt access token *************/

			try {
				ObjectMapper om = new ObjectMapper();
				JsonNode credentialExtraInfo = om.readTree(getExtra_info());
				if (credentialExtraInfo.has(ExtraInfoField.ACCESS_TOKEN.getKey())) {
					// In stored form this entry is a prefixed string; after a successful load it
					// has been replaced by a JSON object.
					String accessToken = credentialExtraInfo.get(ExtraInfoField.ACCESS_TOKEN.getKey()).asText();
					if (StringUtils.isBlank(accessToken)) {
						// keep token value
					} else if (accessToken.startsWith(encryptedTokenPrefix)) {
						String usefulPart = accessToken.substring(encryptedTokenPrefix.length());
						byte[] cipherText = tokenEncryption(Base64.getDecoder().decode(usefulPart.getBytes("UTF-8")), Cipher.DECRYPT_MODE);
						accessToken = new String(cipherText);
						// The decrypted text is parsed as JSON into SettingAccessToken and written
						// back under the same key as a JSON object, so after loading, extra_info
						// holds an object where the database holds an encrypted string.
						SettingAccessToken sae = om.readValue(accessToken, SettingAccessToken.class);
						// This cast assumes the top level of extra_info is a JSON object;
						// otherwise the ClassCastException lands in the catch below and extra_info
						// is left untouched.
						ObjectNode extraInfo = ObjectNode.class.cast(credentialExtraInfo);
						extraInfo.set(ExtraInfoField.ACCESS_TOKEN.getKey(), om.readTree(om.writeValueAsString(sae)));
						setExtra_info(credentialExtraInfo.toString());
					}
				}
			} catch (Exception ex) {
				// Failures are only logged with the record id; extra_info changes only if
				// setExtra_info was reached.
				logger.error("error decrypting extra_info for credential {}", getId(), ex);

			}

			/*********** end of decrypt access token ************/
		}
	}

	@Override
	public void onPrePersist() {
		// Same marketplace 2 gate as onPostLoad, so only those records are ever encrypted.
		if (marketplace.compareTo(2L) == 0) {
			/********** encrypt token *************/
			String encryptedToken = token;
			try {
				if (StringUtils.isBlank(encryptedToken)) {
					// keep token value
				} else if (encryptedToken.startsWith(encryptedTokenPrefix)) {
					// don't re-encrypt
				} else {
					byte[] cipherText = tokenEncryption(encryptedToken.getBytes("UTF-8"), Cipher.ENCRYPT_MODE);
					// The cipher bytes go through unpadded Base64, so n bytes take ceil(4n/3)
					// characters; for example 32 bytes become 43 characters after the prefix.
					encryptedToken = encryptedTokenPrefix + Base64.getEncoder().withoutPadding().encodeToString(cipherText);
				}
			} catch (Exception e) {
			}
			/***********end of encrypt token *************/
			token = encryptedToken;

			/********** encrypt access token *************/
			try {
				// Parses extra_info with org.json here, while onPostLoad uses Jackson; both start
				// from getExtra_info, so an empty field parses as "{}".
				JSONObject credentialExtraInfo = new JSONObject(getExtra_info());
				String accessToken = CommonUtils.getStringIfSet(credentialExtraInfo, ExtraInfoField.ACCESS_TOKEN.getKey());
				if (StringUtils.isBlank(accessToken)) {
					// keep token value
				} else if (accessToken.startsWith(encryptedTokenPrefix)) {
					// don't re-encrypt
				} else {
					byte[] cipherText = tokenEncryption(accessToken.getBytes("UTF-8"), Cipher.ENCRYPT_MODE);
					accessToken = encryptedTokenPrefix + Base64.getEncoder().withoutPadding().encodeToString(cipherText);
					// The prefixed string replaces the plain value under the same key, and the
					// whole JSON is written back into extra_info.
					credentialExtraInfo.put(ExtraInfoField.ACCESS_TOKEN.getKey(), accessToken);
					setExtra_info(credentialExtraInfo.toString());
				}
			} catch (Exception ex) {
				// Failures are only logged with the record id; extra_info keeps its previous text
				// unless setExtra_info was reached.
				logger.error("error encrypting extra_info for credential {}", getId(), ex);

			}

			/*********** end of encrypt access token ************/
		}
	}

	/**
	 * Maps each setting name to its JSON key inside extra_info; within this class only
	 * ACCESS_TOKEN is used.
	 */
	public enum ExtraInfoField {
		ACCESS_TOKEN("oAuthResponse"),
		ALLOW_MIN_MAX("allow_min_max"),
		STANDBY_TO_ACCEPTED("standby_to_accepted"),
		CARRIER_AS_SHIP_METHOD("use_carrier_name_as_ship_method"),
		MIN_MAX_PERC("min_max_perc"),
		ORDER_ITEM_INFO_OPTION("order_item_info_option"),
		API_TYPE("api_type"),
		EXCLUDE_LISTING_WITHOUT_IMAGE("exclude_listing_without_image"),
		MAX_THREAD("max_thread"),
		PRODUCT_IMAGE_REQUIRED("product_image_required"),
		SKIP_IMAGES_UPDATE("skip_image_update"),
		MANAGE_FEATURES("manage_features"),
		DISABLE_SEND_TAGS("disabled_listing_tag"),
		CALL_DELAY("call_delay"),
		URL_IMAGE_PREFIX("url_image_prefix"),
		SKIP_UPC("skip_upc"),
		THROTTLING_SEC("throttling_sec"),
		FORCE_ORDER_UPDATE_IF_TRACKING("force_order_update_if_tracking"),
		LISTINGS_FEED_TYPE("listings_feed_type"),
		FORCE_DEBUG("force_debug"),
		FIX_LISTINGS_TYPE("fix_listings_type"),
		INVALIDATION_REASON("invalidation_reason"),
		THROTTLING_SYNC_RETRY("throttling_sync_retry"),
		LISTINGS_SYNC_UPDATE("listings_sync_update"),
		ZIPPED("zipped");

		private final String key;

		private ExtraInfoField(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
