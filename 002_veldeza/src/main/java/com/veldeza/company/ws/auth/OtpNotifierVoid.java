/*
 * Sends nothing and reports success, so delivery is skipped when this notifier is chosen.
 */
package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

public class OtpNotifierVoid implements IOtpNotifier {

    public OtpNotifierVoid(OtpParams params) {
    }

    @Override
    public boolean notify(AccountAuthDto account) throws AuthenticationException {
        return true;
    }
}
