package com.veldeza.company.ws.auth;

import com.veldeza.company.ws.dto.AccountAuthDto;

/**
 * Delivers the current code or token to the account holder.
 */
public interface IOtpNotifier {

    boolean notify(AccountAuthDto account) throws AuthenticationException;
}
