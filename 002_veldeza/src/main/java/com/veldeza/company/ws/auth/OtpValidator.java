/*
 * Runs the OTP lifecycle for one account. The constructor picks the manager from the account
 * settings. build generates a code, stores it with an expiry of now plus the configured minutes,
 * then sends it, and validate checks a code and clears the stored one on success. Storing goes
 * through the manager's store on the DTO and, when a DAO is present and persist is true, an update
 * limited to the modified and setting fields. send must follow store, because the email notifier
 * reads the stored code.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Account;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.master.ws.dto.mapper.AccountMapper;
import com.veldeza.webcommon.WebCommonUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class OtpValidator {

    private final IOtpManager manager;
    private final AccountAuthDto account;
    private final MasterRWBaseDao dbMasterDao;
    /**
     * When false, or when the DAO is null, OTP changes stay in the DTO only.
     */
    private final boolean persist;
    private final SecurityConfig securityConfig;

    public OtpValidator(AccountAuthDto account, MasterRWBaseDao dbMasterDao, WebCommonUtils commonUtils, SecurityConfig securityConfig, boolean persist) {
        this.account = account;
        this.dbMasterDao = dbMasterDao;
        OtpParams params = new OtpParams(commonUtils, dbMasterDao);
        this.manager = OtpManagerFactory.getInstance(account, params);
        this.persist = persist;
        this.securityConfig = securityConfig;
    }

    public OtpValidator(AccountAuthDto account, MasterRWBaseDao dbMasterDao, WebCommonUtils commonUtils, SecurityConfig securityConfig) {
        this(account, dbMasterDao, commonUtils, securityConfig, true);
    }

    public void init() throws AuthenticationException {
        // The boolean from init is ignored. For GA accounts it emails the token, and build still
        // runs afterwards.
        manager.init(account);
        build();
    }

    public void build() throws AuthenticationException {
        try {
            String generatedOtp = manager.build(account);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(Instant.now().toEpochMilli());
            // With a 10-minute setting, a code built at 14:05 expires at 14:15.
            cal.add(Calendar.MINUTE, securityConfig.getOtpDurationMinutes());
            updateOtpSetting(generatedOtp, cal.getTime());
            // Sending comes after storing, so the notifier finds the new code and expiry on the
            // account.
            manager.send(account);
        } catch (AuthenticationException ae) {
            // AuthenticationException passes through unchanged to keep its own code; any other
            // exception is wrapped as OTP_VALIDATOR_BUILD_ERROR.
            throw ae;
        } catch (Exception ex) {
            throw new AuthenticationException("OTP_VALIDATOR_BUILD_ERROR", AuthenticationException.Context.OTP_VALIDATOR, ex);
        }
    }

    public void validate(String otpCode) throws AuthenticationException {
        try {
            manager.validate(account, otpCode);
            // Reset runs only when validate returns without throwing; its boolean result is not
            // checked.
            reset();
        } catch (AuthenticationException ae) {
            throw ae;
        } catch (Exception ex) {
            throw new AuthenticationException("OTP_VALIDATOR_VALIDATE_ERROR", AuthenticationException.Context.OTP_VALIDATOR, ex);
        }
    }

    public void reset() {
        // Nulls clear the code and expiry in managers whose store writes them, such as the mock
        // manager.
        updateOtpSetting(null, null);
    }

    private void updateOtpSetting(String otp, Date expiration) {
        manager.store(account, otp, expiration);
        if (dbMasterDao != null && persist) {
            // The mapper builds a full Account entity, whose id selects the row passed to
            // updateItem.
            Account entity = AccountMapper.INSTANCE.toEntity(account);
            // Store the update in the database only otp parameters
            List<String> filters = new ArrayList<>();
            filters.add("modified");
            filters.add("setting");

            dbMasterDao.updateItem(entity.getId(), entity, Account.class, filters);
        }
    }

}
