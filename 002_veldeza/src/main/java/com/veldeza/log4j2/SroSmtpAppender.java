package com.veldeza.log4j2;

import org.apache.logging.log4j.core.appender.SmtpAppender;

/**
 * The web service's SMTP error appender: log4j's SMTP appender, built through log4j's builder.
 */
public final class SroSmtpAppender {

	/**
	 * Static factory only; the class is never instantiated.
	 */
	private SroSmtpAppender() {
	}

	/**
	 * Returns log4j's own SmtpAppender builder unchanged.
	 */
	public static SmtpAppender.Builder newBuilder() {
		return SmtpAppender.newBuilder();
	}
}
