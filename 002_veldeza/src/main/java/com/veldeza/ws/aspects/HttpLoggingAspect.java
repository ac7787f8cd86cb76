/*
 * Records HTTP-level audit events around PaymentController.pay and around any method annotated
 * with HttpLogging, and both advices share handleRequest. The wrapped call runs first. In a
 * finally block the current request is then checked with TrustedIpsService, and for untrusted
 * calls only, logRequest builds an http_logging event. That event holds the method, URI, headers,
 * request parameters, argument JSON, response or exception, account, company, request id and
 * client IP. Order(1) gives it the highest precedence among these aspects, so it wraps
 * AccessPolicyAspect and also records that aspect's rejections.
 */
package com.veldeza.ws.aspects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.databind.ObjectMapperFactory;
import com.veldeza.common.jwt.JwtDataDto;
import com.veldeza.common.model.db.master.IAccount;
import com.veldeza.company.ws.api.utils.TrustedIpsService;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.master.ws.utils.RequestUtils;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.annotations.HttpLogging;
import com.veldeza.ws.audit.EventService;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataHttpLogging;
import com.veldeza.ws.dto.AuditDto;
import com.veldeza.ws.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(1)
public class HttpLoggingAspect {

	private static final Logger logger = LoggerFactory.getLogger(HttpLoggingAspect.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private EventService eventService;

	@Autowired
	private WebCommonUtils commonUtils;
	
	@Autowired
	private TrustedIpsService trustedIpsService;

	@Around("execution(* com.veldeza.master.ws.controller.PaymentController.pay(..)) ")
	public Object logHttpRequest(final ProceedingJoinPoint pjp) throws Throwable {
		return handleRequest(pjp);
	}

	@Around("@annotation(httpLogging)")
	public Object logHttpRequestAnnotation(final ProceedingJoinPoint pjp, final HttpLogging httpLogging) throws Throwable {
		return handleRequest(pjp);
	}

	private Object handleRequest(final ProceedingJoinPoint pjp) throws Throwable {
		Object result = null;
		Throwable thrown = null;
		try {
			result = pjp.proceed();
			return result;
		} catch (final Throwable t) {
			thrown = t;
			throw t;
		} finally {
			// Runs after both success and failure, so rejected calls are logged too.
			final HttpServletRequest request = session.getRequest();
			if(!this.trustedIpsService.isTrustedCall(request)) {
				logRequest(pjp, request, result, thrown);
			}
			
		}
	}

	private void logRequest(final ProceedingJoinPoint pjp, final HttpServletRequest request, final Object result,
			final Throwable thrown) throws Throwable {
		try {
			// One mapper from ObjectMapperFactory serializes every argument and also converts the
			// final audit data.
			final ObjectMapper mapper = ObjectMapperFactory.createMaskingMapper();
			final AuditDataHttpLogging auditData = new AuditDataHttpLogging();
			auditData.setMethod(request.getMethod());
			auditData.setRequestUri(request.getRequestURI());
			auditData.setHeaders(HttpUtils.printRequestHeaders(request));
			auditData.setParameters(HttpUtils.printRequestParameters(request.getParameterMap()));
			final Object[] args = pjp.getArgs();
			final List<String> methodParams = new ArrayList<>();
			for (final Object arg : args) {
				// An argument that fails to serialize is recorded as a placeholder with the error
				// message instead of aborting the whole log.
				try {
					methodParams.add(mapper.writeValueAsString(arg));
				} catch (final Exception e) {
					methodParams.add("<<unserializable parameter>>: " + e.getLocalizedMessage());
				}
			}
			auditData.setBody(String.join("\n", methodParams));
			// An exception takes precedence; a ResponseEntity is printed through HttpUtils, any
			// other result through toString, and a null result leaves the response unset.
			if (thrown != null) {
				auditData.setResponse(thrown.getClass().getSimpleName() + ": " + thrown.getMessage());
			} else if (result != null) {
				if (result instanceof ResponseEntity) {
					auditData.setResponse(HttpUtils.printResponseEntity((ResponseEntity<?>) result));
				} else {
					auditData.setResponse(result.toString());
				}
			}
			final AuditDto audit = new AuditDto();

			// A jwt_data_dto request attribute, when present, supplies both company and account;
			// otherwise the session account is used, or the admin's account in login-as, and the
			// company stays unset.
			if (request.getAttribute("jwt_data_dto") != null) {
				final JwtDataDto jwtData = (JwtDataDto)request.getAttribute("jwt_data_dto");
				audit.setCompany(jwtData.getCompanyId());
				audit.setAccount(jwtData.getAccountId());
			} else {
				final IAccount account = commonUtils.isLoginAs() ? session.getPreviousAdminAccount() : session.getAccount();
				if (account != null) {
					audit.setAccount(account.getId());
				}
			}

			// The request id comes from a request attribute here, not from the MDC key used by the
			// other audit aspects.
			audit.setRequest_id((String) request.getAttribute("request_id"));
			final MethodSignature signature = (MethodSignature) pjp.getSignature();
			// For example, PaymentController.pay for the payment advice.
			final String operation = signature.getDeclaringType().getSimpleName() + "." + signature.getMethod().getName();
			audit.setOperation(operation);
			audit.setIp_address(RequestUtils.getClientIpAddress(request));
			audit.setTimestamp(new Date());
			audit.setType(AuditTypeEnum.http_logging);

			audit.setData(mapper.convertValue(auditData, ObjectNode.class));
			eventService.create(audit);
		} catch (final Exception e) {
			logger.error("Error on http logging aspect management", e);
		}
	}
}
