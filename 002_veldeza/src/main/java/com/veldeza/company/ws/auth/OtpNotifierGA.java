/*
 * Emails the token held in the account's GA token field, which OtpManagerGA.init sets just before
 * calling notify. Subject and body come from the SEND_OTP_TOKEN_* translations in the account
 * language, with the token passed as "otpToken", and mail goes through the global SMTP
 * configuration. Unlike the email notifier it sends no expiry and does not read SettingAuth.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.webcommon.WebCommonUtils;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

public class OtpNotifierGA implements IOtpNotifier {

    private WebCommonUtils commonUtils;
    private MasterBaseDao dbMasterDao;

    public OtpNotifierGA(OtpParams params) {
        this.commonUtils = params.getCommonUtils();
        this.dbMasterDao = params.getDbMasterDao();
    }

    @Override
    public boolean notify(AccountAuthDto account) throws AuthenticationException {
        try {
            SmtpConfig smtp = CommonUtils.getGlobalSmtpConfiguration(dbMasterDao);
            Locale locale = LocaleUtils.toLocale(account.getLang());
            HashMap<String, Object> args = new HashMap<>();
            args.put("otpToken", account.getGaToken());
            String subject = commonUtils.translate("SEND_OTP_TOKEN_SUBJECT", "authentication", locale, args);
            String body = commonUtils.translate("SEND_OTP_TOKEN_BODY", "authentication", locale, args);
            String recipients[] = {account.getEmail()};

            CommonUtils.sendEmail(smtp.getHost(),
                    Long.toString(smtp.getPort()),
                    smtp.getUse_ssl() == 1,
                    smtp.getAuth() == 1,
                    smtp.getUsername(),
                    smtp.getPassword(),
                    smtp.getFrom(),
                    recipients,
                    subject,
                    true,
                    body
            );
            return true;
        } catch (Exception ex) {
            // Any failure, such as a malformed language code or an SMTP error, becomes
            // OTP_NOTIFIER_GA_ERROR naming the recipient.
            throw new AuthenticationException("OTP_NOTIFIER_GA_ERROR", AuthenticationException.Context.OTP_NOTIFIER, "Error sending email for " + account.getEmail(), ex);
        }
    }

}
