/*
 * Runs before methods annotated with Admin, Logged, Permissions or AccessPolicy, and stops the
 * call by throwing when the current user fails a check. The three single-purpose advices and
 * checkAccess all use the same private checks: isAdmin and hasPermissions ask WebCommonUtils, and
 * isLogged asks SessionManager. checkAccess tests admin first, then login, then permissions, so
 * the first failed check decides which exception is thrown. Order(3) places it inside
 * HttpLoggingAspect's Order(1) advice, which then sees a rejection here as a thrown exception.
 */
package com.veldeza.ws.aspects;

import com.veldeza.common.enums.ModuleEnum;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.company.ws.exceptions.UserNotLoggedException;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.annotations.AccessPolicy;
import com.veldeza.ws.annotations.Admin;
import com.veldeza.ws.annotations.Logged;
import com.veldeza.ws.annotations.Permissions;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(3)
public class AccessPolicyAspect {

	private static final Logger logger = LoggerFactory.getLogger(AccessPolicyAspect.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private WebCommonUtils commonUtils;

	@Before("@annotation(admin)")
	private void isAdmin(final Admin admin) throws WebBaseException {
		isAdmin(admin.noLoginAs());
	}

	@Before("@annotation(logged)")
	private void isLogged(final Logged logged) throws WebBaseException {
		isLogged();
	}

	@Before("@annotation(permissions)")
	private void hasPermissions(final Permissions permissions) throws WebBaseException {
		hasPermissions(permissions.value());
	}

	@Before("@annotation(access)")
	public void checkAccess(final JoinPoint joinPoint, final AccessPolicy access) throws WebBaseException {
		final AccessPolicy.AdminMode adminMode = access.admin();
		// FALSE, the default, skips the admin check; NO_LOGIN_AS passes true to isAdmin and TRUE
		// passes false.
		if (adminMode != null && adminMode != AccessPolicy.AdminMode.FALSE) {
			final boolean noLoginAs = adminMode == AccessPolicy.AdminMode.NO_LOGIN_AS;
			isAdmin(noLoginAs);
		}
		if (access.logged()) {
			isLogged();
		}
		final ModuleEnum[] permissions = access.permissions();
		// An empty array, the default, loops zero times, so no permission is required.
		if (permissions != null) {
			hasPermissions(permissions);
		}
	}

	private void isAdmin(final boolean noLoginAs) throws WebBaseException {
		if (!commonUtils.isAdmin(noLoginAs)) {
			throw new WebBaseException(HttpStatus.FORBIDDEN, //
					"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account", "User is not allowed");
		}
	}

	private void isLogged() throws WebBaseException {
		if (!session.isLogged()) {
			throw new UserNotLoggedException();
		}
	}

	/**
	 * Checks the modules in declared order and throws on the first one denied; the modules after
	 * it are not checked.
	 */
	private void hasPermissions(final ModuleEnum[] permissions) throws WebBaseException {
		for (final ModuleEnum m : permissions) {
			if (!commonUtils.checkPermission(m)) {
				throw new WebBaseException(HttpStatus.FORBIDDEN, //
						"OPERATION_NOT_PERMITTED", "sr_company_ws.error.account", "User is not authorized");
			}
		}
	}
}
