/*
 * Runtime marker whose annotated methods AuditableAspect records as audit events, storing the
 * chosen action's description as the operation.
 */
package com.veldeza.ws.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import lombok.Getter;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
public @interface Auditable {

	public enum Action {
		/**
		 * Each constant carries the description key that becomes the audit operation name.
		 */
		PAYMENT_REBUILD("audit.payment.rebuild"),
		SERVICE_UPSERT("audit.service.upsert");

		@Getter
		private final String description;
		Action(String aDescription) {
			description =aDescription;
		}
	}

	public Action action() ;

}
