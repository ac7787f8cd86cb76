package com.veldeza.company.ws.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.common.model.json.PasswordHistory;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.auth.enums.OtpManagerEnum;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.master.ws.account.dao.AccountDAO;
import com.veldeza.master.ws.dto.mapper.AccountMapper;
import com.veldeza.webcommon.WebCommonUtils;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Password and OTP rules of web logins: credential checks, password expiry and history, and the
 * set-up, confirmation and reset of an account's OTP method. The authenticator secret is kept in
 * the account setting under sr_company_ws.ga_token.
 */
@Component
public class AuthenticationManager {

	/**
	 * Key under the sr_company_ws node of the account setting; loadGaToken and save must both use
	 * it.
	 */
	private static final String GA_TOKEN = "ga_token";

	@Autowired
	private AccountDAO accountDAO;
	@Autowired
	private SecurityConfig securityConfig;
	@Autowired
	private WebCommonUtils commonUtils;
	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;

	/**
	 * Before login: sends a fresh code when the account's method needs one. Returns whether the
	 * login must carry a confirmation code.
	 */
	public boolean manageConfirmationCode(String email) throws AuthenticationException {
		Account account = accountDAO.getAccountByEmail(email);
		if (account == null) {
			// An unknown email answers false rather than throwing, so callers cannot tell it from
			// an account without OTP.
			return false;
		}
		AccountAuthDto dto = toDto(account);
		OtpManagerEnum type = AuthUtils.getOtpManagerType(dto.getSettingAuth().getOtpManager());
		if (type == OtpManagerEnum.NONE) {
			return false;
		}
		// The validator works on the DTO; nothing reaches the account until save.
		validator(dto).build();
		save(account, dto);
		return true;
	}

	/**
	 * Starts switching to another OTP method: the method waits in trustingDevice until a code is
	 * confirmed by trustingOtpDevice.
	 */
	public boolean updateOtpType(String email, String otpType) throws AuthenticationException {
		OtpManagerEnum type = OtpManagerEnum.fromString(otpType);
		// The allow-list is compared by the enum's toString, so configured names must match it; a
		// null list allows no method.
		if (securityConfig.getAllowedOtpManager() == null || !securityConfig.getAllowedOtpManager().contains(type.toString())) {
			throw new AuthenticationException("OTP_MANAGER_NOT_ALLOWED", AuthenticationException.Context.AUTHENTICATION, otpType + " not allowed");
		}
		Account account = getAccount(email);
		AccountAuthDto dto = toDto(account);
		SettingAuth auth = dto.getSettingAuth();
		// The new method waits in trustingDevice while otpManager is left as it was, so logins
		// keep the current method until trustingOtpDevice confirms.
		auth.setTrustingDevice(type.toString());
		validatorFor(dto, type.toString()).init();
		save(account, dto);
		return true;
	}

	public boolean resetOtp(String email) throws AuthenticationException {
		Account account = getAccount(email);
		AccountAuthDto dto = toDto(account);
		SettingAuth auth = dto.getSettingAuth();
		// Method, pending switch, code, expiry and secret are all cleared; with gaToken null, save
		// removes ga_token from the setting.
		auth.setOtpManager(OtpManagerEnum.NONE.toString());
		auth.setTrustingDevice(null);
		auth.setOtpToConfirm(null);
		auth.setOtpExpirationDate(null);
		dto.setGaToken(null);
		save(account, dto);
		return true;
	}

	/**
	 * Confirms the method waiting in trustingDevice with a code it produced; only then does it
	 * become the account's method.
	 */
	public void trustingOtpDevice(String email, String confirmationCode) throws AuthenticationException {
		Account account = getAccount(email);
		AccountAuthDto dto = toDto(account);
		SettingAuth auth = dto.getSettingAuth();
		if (StringUtils.isBlank(auth.getTrustingDevice())) {
			throw new AuthenticationException("OTP_DEVICE_NOT_FOUND", AuthenticationException.Context.AUTHENTICATION, "no otp method to confirm for " + email);
		}
		// validate throws on a wrong code, so the lines below never run and the method stays
		// pending in trustingDevice.
		validatorFor(dto, auth.getTrustingDevice()).validate(confirmationCode);
		auth.setOtpManager(auth.getTrustingDevice());
		auth.setTrustingDevice(null);
		save(account, dto);
	}

	public boolean maxLoginFailureReached(SettingAuth auth) {
		// A null counter means no failures yet. Example: with a maximum of 5, the fifth failure
		// already counts as reached.
		return auth.getFailedLoginCounter() != null && auth.getFailedLoginCounter() >= securityConfig.getMax_login_attempts_failure();
	}

	/**
	 * Password first, then the code of the account's OTP method; a wrong or expired code gives
	 * false. A valid code is consumed in the DTO, which the caller saves.
	 */
	public boolean verifyCredentials(AccountAuthDto accountDto, String password, String confirmationCode) {
		// The stored password is an MD5 hash; a null on either side is a failure, never a match.
		if (password == null || accountDto.getPassword() == null || !CommonUtils.getMD5(password).equals(accountDto.getPassword())) {
			return false;
		}
		// Loaded before validation because the authenticator generator checks the code against
		// gaToken.
		loadGaToken(accountDto);
		try {
			validator(accountDto).validate(confirmationCode);
		} catch (AuthenticationException e) {
			return false;
		}
		return true;
	}

	public boolean isPasswordExpired(SettingAuth auth) {
		return getDaysToPasswordExpiration(auth) < 0;
	}

	/**
	 * Whole days left before the password expires; negative once expired. A password never set
	 * counts as set now.
	 */
	public long getDaysToPasswordExpiration(IAccount account) {
		return getDaysToPasswordExpiration(CommonUtils.getSettingAuth(account));
	}

	private long getDaysToPasswordExpiration(SettingAuth auth) {
		Date lastSet = auth.getLastSetPassword() != null ? auth.getLastSetPassword() : new Date();
		Calendar expiration = Calendar.getInstance();
		expiration.setTime(lastSet);
		// Example: set on 31 January with 3 months validity gives 30 April, as Calendar moves the
		// day back to the month's end.
		expiration.add(Calendar.MONTH, securityConfig.getPassword_validity_months());
		// between truncates toward zero, so 23 hours past expiry still gives 0 and
		// isPasswordExpired turns true only a full day after.
		return ChronoUnit.DAYS.between(new Date().toInstant(), expiration.toInstant());
	}

	/**
	 * At least 8 characters with a lower case letter, an upper case letter, a digit and a symbol.
	 */
	public boolean checkPasswordFormat(String password) {
		// Checks are Unicode-aware, and a space counts as the symbol. Example: "Abcdef1!" passes,
		// "Abcdefg1" fails for want of a symbol.
		return password != null && password.length() >= 8
				&& password.chars().anyMatch(Character::isLowerCase)
				&& password.chars().anyMatch(Character::isUpperCase)
				&& password.chars().anyMatch(Character::isDigit)
				&& password.chars().anyMatch(c -> !Character.isLetterOrDigit(c));
	}

	public void validatePasswordSimple(String password, String confirmPassword) {
		// Unlike validatePassword this throws and ignores the history; a null confirmPassword
		// fails the equals.
		if (password == null || !password.equals(confirmPassword) || !checkPasswordFormat(password)) {
			throw new BaseException("NOT_VALID_PASSWORD", "sr_company_ws.error.account");
		}
	}

	/**
	 * Format and confirmation, and none of the last stored passwords again.
	 */
	public boolean validatePassword(Account account, String password, String confirmPassword) {
		if (password == null || !password.equals(confirmPassword) || !checkPasswordFormat(password)) {
			return false;
		}
		String md5password = CommonUtils.getMD5(password);
		// The current password is refused even when the history is null or empty.
		if (md5password.equals(account.getPassword())) {
			return false;
		}
		List<PasswordHistory> history = CommonUtils.getSettingAuth(account).getLastUsedPasswords();
		// A null history leaves nothing to compare against.
		return history == null || history.stream().noneMatch(h -> md5password.equals(h.getPassword()));
	}

	/**
	 * Sets the (already hashed) password, its date and the history in the entity; the caller saves.
	 */
	public void setNewPassword(Account account, String md5password) {
		SettingAuth auth = CommonUtils.getSettingAuth(account);
		Date now = new Date();
		// A new list, so the one read from the setting is not changed in place.
		List<PasswordHistory> history = auth.getLastUsedPasswords() != null ? new ArrayList<>(auth.getLastUsedPasswords()) : new ArrayList<>();
		PasswordHistory entry = new PasswordHistory();
		entry.setPassword(md5password);
		entry.setDate(now);
		// Newest first, trimmed from the end. Example: with a maximum of 3 and three stored, the
		// oldest is dropped; a maximum of 0 keeps none.
		history.add(0, entry);
		while (history.size() > securityConfig.getMax_passwords_to_store()) {
			history.remove(history.size() - 1);
		}
		auth.setLastUsedPasswords(history);
		auth.setLastSetPassword(now);
		account.setPassword(md5password);
		CommonUtils.setSettingAuth(account, auth);
	}

	/**
	 * As setNewPassword, and the lost-password key and the failed logins are cleared.
	 */
	public void updatePassword(Account account, String md5password) {
		setNewPassword(account, md5password);
		// Read again after setNewPassword has written its changes, so setting this object back
		// keeps them.
		SettingAuth auth = CommonUtils.getSettingAuth(account);
		auth.setLostPasswordKey(null);
		auth.resetLoginFailure();
		CommonUtils.setSettingAuth(account, auth);
	}

	private Account getAccount(String email) throws AuthenticationException {
		Account account = accountDAO.getAccountByEmail(email);
		if (account == null) {
			throw new AuthenticationException("ACCOUNT_ERROR", AuthenticationException.Context.AUTHENTICATION, "invalid account " + email);
		}
		return account;
	}

	private AccountAuthDto toDto(Account account) {
		AccountAuthDto dto = AccountMapper.INSTANCE.toAccountAuthDto(account);
		// Every DTO carries the stored secret, because save removes ga_token whenever gaToken is
		// null.
		loadGaToken(dto);
		return dto;
	}

	private void loadGaToken(AccountAuthDto dto) {
		JsonNode setting = dto.getSetting();
		// A gaToken already set wins over the stored one; path keeps a missing sr_company_ws node
		// from giving null.
		if (dto.getGaToken() == null && setting != null && setting.path("sr_company_ws").hasNonNull(GA_TOKEN)) {
			dto.setGaToken(setting.path("sr_company_ws").get(GA_TOKEN).asText());
		}
	}

	private OtpValidator validator(AccountAuthDto dto) throws AuthenticationException {
		return new OtpValidator(dto, masterBaseDAO, commonUtils, securityConfig, false);
	}

	/**
	 * A validator working with the given method instead of the account's current one.
	 */
	private OtpValidator validatorFor(AccountAuthDto dto, String otpManager) throws AuthenticationException {
		SettingAuth auth = dto.getSettingAuth();
		String current = auth.getOtpManager();
		// The method is swapped only while the validator is built and restored in finally, even on
		// exception, so the account's otpManager is saved unchanged; this relies on OtpValidator
		// taking the method at construction.
		auth.setOtpManager(otpManager);
		try {
			return validator(dto);
		} finally {
			auth.setOtpManager(current);
		}
	}

	private void save(Account account, AccountAuthDto dto) {
		CommonUtils.setSettingAuth(account, dto.getSettingAuth());
		if (dto.getGaToken() != null) {
			// with creates the sr_company_ws node when it is missing.
			account.getSetting().with("sr_company_ws").put(GA_TOKEN, dto.getGaToken());
		} else {
			account.getSetting().with("sr_company_ws").remove(GA_TOKEN);
		}
		account.setModified(new Date());
		// Only modified and setting are written; the password column is left alone here.
		accountDAO.updateTrxRequired(account.getId(), account, Arrays.asList("modified", "setting"));
	}
}
