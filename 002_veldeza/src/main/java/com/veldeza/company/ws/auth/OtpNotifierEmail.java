/*
 * Emails the pending OTP code to the account's address. It reads the code and expiry from
 * SettingAuth, so they must already be stored, as OtpValidator.build does before send. It formats
 * the expiry as HH:mm, localizes subject and body from the "authentication" translations in the
 * account language, and sends through the global SMTP configuration loaded via the master DAO. Any
 * failure is rethrown as OTP_NOTIFIER_EMAIL_ERROR naming the recipient.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.json.SettingAuth;
import com.veldeza.company.ws.dto.AccountAuthDto;
import com.veldeza.webcommon.WebCommonUtils;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

public class OtpNotifierEmail implements IOtpNotifier {

    private WebCommonUtils commonUtils;
    private MasterBaseDao dbMasterDao;

    public OtpNotifierEmail(OtpParams params) {
        this.commonUtils = params.getCommonUtils();
        this.dbMasterDao = params.getDbMasterDao();
    }

    @Override
    public boolean notify(AccountAuthDto account) throws AuthenticationException {
        try {
            SettingAuth auth = account.getSettingAuth();
            SmtpConfig smtp = CommonUtils.getGlobalSmtpConfiguration(dbMasterDao);
            // LocaleUtils.toLocale parses a code such as "it_IT"; a malformed value throws and
            // ends up in the outer catch.
            Locale locale = LocaleUtils.toLocale(account.getLang());
            HashMap<String, Object> args = new HashMap<>();
            // The keys "otpCode" and "expire" are the values passed to both translations.
            args.put("otpCode", auth.getOtpToConfirm());
            String dateFormatString = "HH:mm";
            SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);
            Date expiration = auth.getOtpExpirationDate();
            // The UTC time is the fallback: an expiry at 14:05 UTC shows as "14:05". A null expiry
            // makes format throw, which the outer catch handles.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String strExpiration = dateFormat.format(expiration);
            if (!StringUtils.isBlank(account.getTimeZoneOffset())) {
                try {
                    ZonedDateTime zdt = ZonedDateTime.ofInstant(expiration.toInstant(), ZoneId.of("UTC"));
                    // ZoneId.of accepts region ids or offsets such as "+02:00", which turns 14:05
                    // UTC into "16:05". An unparsable value throws and the UTC text is kept.
                    zdt = zdt.withZoneSameInstant(ZoneId.of(account.getTimeZoneOffset()));
                    strExpiration = zdt.format(DateTimeFormatter.ofPattern("HH:mm"));
                } catch (Exception e) {
                    // invalid zone: keep the UTC time
                }
            }
            args.put("expire", strExpiration);
            String subject = commonUtils.translate("SEND_OTP_CODE_SUBJECT", "authentication", locale, args);
            String body = commonUtils.translate("SEND_OTP_CODE_BODY", "authentication", locale, args);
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
            // This also catches null settings, a missing SMTP configuration and mail errors.
            throw new AuthenticationException("OTP_NOTIFIER_EMAIL_ERROR", AuthenticationException.Context.OTP_NOTIFIER, "Error sending email for " + account.getEmail(), ex);
        }
    }

}
