/*
 * Wraps methods annotated with Auditable and runs them. In a finally block it then writes one
 * audit event through EventService, whether the call returned or threw. The event records the
 * acting account, the request id from the MDC key HASH, the action description as operation, the
 * named arguments, and either the JSON of the result or the exception's class and message.
 * Exceptions raised while auditing are logged and swallowed, so the wrapped call keeps its own
 * result or exception.
 */
package com.veldeza.ws.aspects;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.WebCommonUtils;
import com.veldeza.ws.annotations.Auditable;
import com.veldeza.ws.audit.EventService;
import com.veldeza.ws.audit.enums.AuditTypeEnum;
import com.veldeza.ws.dto.AuditDataAuditable;
import com.veldeza.ws.dto.AuditDto;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AuditableAspect {

	private static final Logger logger = LoggerFactory.getLogger(AuditableAspect.class.getName());

	@Autowired
	private SessionManager session;

	@Autowired
	private EventService eventService;

	@Autowired
	private WebCommonUtils commonUtils;

	@Around("@annotation(auditable)")
	public Object logAuditableCall(final ProceedingJoinPoint pjp, final Auditable auditable) throws Throwable {
		Object result = null;
		Throwable thrown = null;
		try {
			result = pjp.proceed();
			return result;
		} catch (final Throwable t) {
			thrown = t;
			throw t;
		} finally {
			try {
				final String requestId = MDC.get("HASH");
				final String methodName = MethodSignature.class
						.cast((MethodSignature)pjp.getSignature())
						.getMethod()
						.getName();
				// Uses the action's description key as operation, with the method name as the
				// fallback.
				final String operation = auditable.action() != null ? auditable.action().getDescription() : methodName;
				System.out.println("Auditable aspect triggered for action: " + auditable.action() + " and method: " + methodName);
				final AuditDto audit = new AuditDto();
				// In a login-as session the previous admin account is recorded rather than the
				// impersonated one.
				audit.setAccount(commonUtils.isLoginAs() ?
										session.getPreviousAdminAccount().getId():
										session.getAccount().getId());
				audit.setRequest_id(requestId);
				audit.setOperation(operation);
				audit.setTimestamp(new Date());
				audit.setType(AuditTypeEnum.auditable);

				final ObjectMapper mapper = new ObjectMapper();
				final AuditDataAuditable auditData =
					new AuditDataAuditable();
				auditData.setParameters( getParameters(pjp));
				// A thrown exception takes the place of the result; a null result leaves the
				// response unset.
				if (thrown != null) {
					auditData.setResponse(thrown.getClass().getSimpleName()+": "+thrown.getMessage());
				} else {
					if (result != null) {
						auditData.setResponse(mapper.writeValueAsString(result));
					}
				}

				audit.setData(mapper.convertValue(auditData, ObjectNode.class));
				eventService.create(audit);
			} catch (final Exception e) {
				logger.error("Error on audit aspect management", e);
			}
		}
	}

	/**
	 * Pairs parameter names with arguments by position in a LinkedHashMap, which keeps declaration
	 * order; when the signature gives no names, the map is empty.
	 */
	private Map<String, Object> getParameters(ProceedingJoinPoint pjp) {
		Map<String, Object> params = new LinkedHashMap<>();
		String[] paramNames = ((MethodSignature) pjp.getSignature()).getParameterNames();
		Object[] args = pjp.getArgs();
		if (paramNames != null) {
			for (int i = 0; i < paramNames.length; i++) {
				params.put(paramNames[i], args[i]);
			}
		}
		return params;
	}


}
