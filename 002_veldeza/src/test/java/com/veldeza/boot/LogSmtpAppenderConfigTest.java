/*
 * Checks that each call to postInit, for a server whose settings enable the SMTP appender,
 * replaces the root logger's "WsLogger_SMTPAppender": the appender from the first call ends
 * stopped, and the current one is started and built from the global SMTP host and port. The DAO
 * and the settings bean are anonymous subclasses set into the config's fields by reflection, so no
 * database or Spring context is needed.
 */
package com.veldeza.boot;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.MasterTable;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.webcommon.SingletoneCommonUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.SmtpAppender;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.test.util.ReflectionTestUtils;

class LogSmtpAppenderConfigTest {

	@Test
	void enabledServerGetsAFreshSmtpAppenderFromTheGlobalSettingsOnEachStart() {
		// Answers every query with the same Server; typeKey.cast throws ClassCastException if the
		// config asks for a type other than a Server supertype.
		MasterBaseDao servers = new MasterBaseDao(null) {
			@Override
			public <T extends MasterTable> T getQueryItem(String query, Class<T> typeKey, MapSqlParameterSource args) {
				Server server = new Server();
				server.setSetting("{\"ws\":{\"smtp_appender\":{\"enabled\":true}}}");
				return typeKey.cast(server);
			}
		};
		SingletoneCommonUtils settings = new SingletoneCommonUtils() {
			@Override
			public SmtpConfig getGlobalSmtpConfiguration() {
				SmtpConfig smtp = new SmtpConfig();
				smtp.setHost("127.0.0.1");
				smtp.setPort(2525);
				smtp.setFrom("ws@localhost");
				return smtp;
			}
		};
		LogSmtpAppenderConfig config = new LogSmtpAppenderConfig();
		ReflectionTestUtils.setField(config, "masterBaseDao_r", servers);
		ReflectionTestUtils.setField(config, "singletoneCommonUtils", settings);
		// The appender is looked up by name on this context's root logger, both for the assertions
		// and for the cleanup.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		try {
			config.postInit();
			Appender first = ctx.getRootLogger().getAppenders().get("WsLogger_SMTPAppender");
			// The second call stands for a restart: the appender taken after the first call must
			// be stopped once it returns.
			config.postInit();
			SmtpAppender appender = (SmtpAppender) ctx.getRootLogger().getAppenders().get("WsLogger_SMTPAppender");

			assertFalse(first.isStarted());
			assertTrue(appender.isStarted());
			assertTrue(appender.getManager().getName().contains("smtp:127.0.0.1:2525"), appender.getManager().getName());
		} finally {
			// Detaches the appender from the root logger config and refreshes the loggers before
			// stopping it, so later tests sharing this logger context do not keep it.
			Appender appender = ctx.getRootLogger().getAppenders().get("WsLogger_SMTPAppender");
			ctx.getConfiguration().getLoggerConfig("").removeAppender("WsLogger_SMTPAppender");
			ctx.updateLoggers();
			if (appender != null) {
				appender.stop();
			}
		}
	}
}
