/*
 * Web error for an unknown activation key, sent with HTTP status OK and the searched key in its
 * original message.
 */
package com.veldeza.common.exception;

import org.springframework.http.HttpStatus;

public class ActivationKeyNotFoundException extends WebBaseException {

	public ActivationKeyNotFoundException(String activationKey) {
		super(HttpStatus.OK,"ACTIVATION_KEY_NOT_FOUND","sr_company_ws.error.account","Activation key searched: "+activationKey);
	}
}
