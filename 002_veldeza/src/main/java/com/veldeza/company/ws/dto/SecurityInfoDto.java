/*
 * Carries security settings and the current login state for JSON exchange: allowed OTP managers,
 * the current OTP, counters and several numeric limits. Jackson ignores unknown incoming
 * properties, writes camelCase names in snake_case such as current_otp, and leaves out null
 * fields. The limits start from fixed field defaults, so a payload that omits one keeps that
 * default.
 */
package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SecurityInfoDto {
	private List<String> allowedOtpManager;
	private String currentOtp;
	/**
	 * The defaults 6, 12, 4, 240 and 1 for these Integer settings hold only until a setter is
	 * called. An explicit null in incoming JSON replaces the default with null, and NON_NULL then
	 * drops the field on output.
	 */
	private Integer max_passwords_to_store = 6;
	private Integer password_validity_months = 12;
	private Integer max_login_attempts_failure = 4;
	/**
	 * A primitive int, so unlike its neighbours it can never be null and is always written; it
	 * starts at 10.
	 */
	private int otpDurationMinutes = 10;
	private Integer inactivity_timeout_minutes = 240;
	/**
	 * Starts at 0, not null, so a new object reports no failed logins.
	 */
	private Integer currentFailedLoginCount = 0;
	private Integer password_change_days = 1;
	
	public SecurityInfoDto() {
		super();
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

	public String getCurrentOtp() {
		return currentOtp;
	}

	public void setCurrentOtp(String currentOtp) {
		this.currentOtp = currentOtp;
	}

	public Integer getCurrentFailedLoginCount() {
		return currentFailedLoginCount;
	}

	public void setCurrentFailedLoginCount(Integer currentFailedLoginCount) {
		this.currentFailedLoginCount = currentFailedLoginCount;
	}

	public Integer getPassword_change_days() {
		return password_change_days;
	}

	public void setPassword_change_days(Integer password_change_days) {
		this.password_change_days = password_change_days;
	}
	
	
}
