/*
 * Holds account-security limits as a Spring singleton. It starts from built-in defaults and
 * overrides them once at startup from the global setting row in the master database. init runs
 * after injection, reads the row's JSON setting and replaces each default whose key is present,
 * then builds the list of OTP manager names callers may use. The getters serve these values to the
 * authentication code, and the setters change them on the one shared instance.
 * getInactivityTimeout combines the global timeout with a flag from an account's auth settings
 * that can switch expiry off.
 */
package com.veldeza.company.ws.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.db.master.Setting;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.auth.enums.OtpManagerEnum;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

/**
 * Security settings loaded from the global setting, with defaults
 *
 */

@Component
@Scope("singleton")
public class SecurityConfig {

	private static final Logger logger = LoggerFactory.getLogger(SecurityConfig.class.getName());

	/**
	 * Spring injects this read-write master DAO before the post-construct callback, which init
	 * needs for its query.
	 */
	@Autowired
	@Qualifier("sr_master_baseDao_rw")
	private MasterBaseDao srMasterBaseDao;

	/**
	 * These defaults apply when the setting row, or a single key in it, cannot be read; init
	 * replaces them only key by key.
	 */
	private Integer max_passwords_to_store = 6;
	private Integer password_validity_months = 12; 
	private Integer max_login_attempts_failure = 4;
	private int otpDurationMinutes = 10;
	private Integer inactivity_timeout_minutes = 240;
	/**
	 * Filled in init after the settings load, whether that load succeeded or not.
	 */
	private List<String> allowedOtpManager;
	private Integer password_change_days = 1;
	

	
	
	@PostConstruct
	public void init() {
		
		// Any exception from the query or from reading the JSON is caught below. Values applied
		// before the exception stay, and the rest keep their defaults.
		try {
			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("object_key", "global_setting");
			args.addValue("object_type", "veldeza");
			// Only the one row with this key and type is read; its JSON column carries all the
			// keys below.
			Setting settings = srMasterBaseDao.getQueryItem(
					"select * from sr_master.setting where object_key = :object_key and object_type = :object_type", Setting.class,
					args);
			
			JsonNode valueNode = settings.getSetting();
			JsonNode value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-num-passwords-history");
			if (value != null) {
				// asInt falls back to the current value when the node cannot be converted. For
				// example, "8" gives 8, while "eight" leaves the default 6.
				max_passwords_to_store = value.asInt(max_passwords_to_store);
			}
			
			value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-password-validity-months");
			if (value != null) {
				password_validity_months = value.asInt(password_validity_months);
			}
			
			value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-num-login-failures");
			if (value != null) {
				max_login_attempts_failure = value.asInt(max_login_attempts_failure);
			}
			
			value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-otp-duration-minutes");
			if (value != null) {
				otpDurationMinutes = value.asInt(otpDurationMinutes);
			}

			value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-inactivity-timeout-minutes");
			if (value != null) {
				this.inactivity_timeout_minutes = value.asInt(inactivity_timeout_minutes);
			}

			value = CommonUtils.getPropertyValueByKey(valueNode, "security-setting-password-change-days");
			if (value != null) {
				this.password_change_days = value.asInt(password_change_days);
			}

			
		}catch (Exception e) {
			logger.error("Error initialising security config", e);			
		}

		// Built after the try block so it exists even when loading fails; toString yields constant
		// names such as "STANDARD_EMAIL", and MOCK is left out.
		allowedOtpManager = new ArrayList<String>();
		allowedOtpManager.add(OtpManagerEnum.NONE.toString());
		allowedOtpManager.add(OtpManagerEnum.STANDARD_EMAIL.toString());
		allowedOtpManager.add(OtpManagerEnum.GOOGLE_AUTHENTICATOR.toString());

		
	}


	public Integer getMax_passwords_to_store() {
		return max_passwords_to_store;
	}

	public void setMax_passwords_to_store(Integer max_passwords_to_store) {
		this.max_passwords_to_store = max_passwords_to_store;
	}

	public Integer getPassword_validity_months() {
		return password_validity_months;
	}

	public void setPassword_validity_months(Integer password_validity_months) {
		this.password_validity_months = password_validity_months;
	}

	public Integer getMax_login_attempts_failure() {
		return max_login_attempts_failure;
	}

	public void setMax_login_attempts_failure(Integer max_login_attempts_failure) {
		this.max_login_attempts_failure = max_login_attempts_failure;
	}

	public int getOtpDurationMinutes() {
		return otpDurationMinutes;
	}

	public void setOtpDurationMinutes(int otpDurationMinutes) {
		this.otpDurationMinutes = otpDurationMinutes;
	}

	public Integer getInactivity_timeout_minutes() {
		return inactivity_timeout_minutes;
	}


	public void setInactivity_timeout_minutes(Integer inactivity_timeout_minutes) {
		this.inactivity_timeout_minutes = inactivity_timeout_minutes;
	}


	public List<String> getAllowedOtpManager() {
		return allowedOtpManager;
	}


	public void setAllowedOtpManager(List<String> allowedOtpManager) {
		this.allowedOtpManager = allowedOtpManager;
	}

	/**
	 * Returns expiration time for inactivity logout
	 * @param account 
	 * @return
	 */
	public int getInactivityTimeout(IAccount account) {		
		// Resolves the account's auth settings and delegates, so both overloads apply the same
		// rule.
		SettingAuth auth = CommonUtils.getSettingAuth(account);

		return getInactivityTimeout(auth);		
	}

	public int getInactivityTimeout(SettingAuth auth) {
		// Starts from the global minutes, 240 unless the setting or a setter changed it.
		int ret = getInactivity_timeout_minutes();

		// Boolean.TRUE.equals treats a null flag like false, keeping the global value instead of
		// failing on unboxing. A true flag returns 0.
		if(Boolean.TRUE.equals(auth.getInhibitSessionExpiration())) {
			ret = 0;
		}
		return ret;
	}


	public Integer getPassword_change_days() {
		return password_change_days;
	}


	public void setPassword_change_days(Integer password_change_days) {
		this.password_change_days = password_change_days;
	}




}
