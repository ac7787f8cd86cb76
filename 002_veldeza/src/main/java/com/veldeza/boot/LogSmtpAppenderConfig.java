/*
 * At startup, attaches an SMTP log appender to the log4j2 root logger so that error events are
 * sent by mail. postInit first detaches and stops any appender already registered under the same
 * name, so running it again does not attach a second one. It then reads this host's server row
 * from the master database and goes on only when that row's setting enables ws.smtp_appender. Mail
 * server details come from the global SMTP configuration. Setup errors are logged and swallowed,
 * and the loggers are refreshed in every case.
 */
package com.veldeza.boot;

import com.veldeza.common.dao.MasterBaseDao;
import com.veldeza.common.model.SmtpConfig;
import com.veldeza.common.model.db.master.Server;
import com.veldeza.log4j2.SroSmtpAppender;
import com.veldeza.webcommon.SingletoneCommonUtils;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.BurstFilter;
import org.apache.logging.log4j.core.filter.CompositeFilter;
import org.apache.logging.log4j.core.filter.LevelMatchFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

@Configuration
public class LogSmtpAppenderConfig {
	private static final Logger logger = LoggerFactory.getLogger(LogSmtpAppenderConfig.class.getName());

	@Autowired
	private SingletoneCommonUtils singletoneCommonUtils;

	@Autowired
	@Qualifier("sr_master_baseDao_ro")
	private MasterBaseDao masterBaseDao_r;

	@PostConstruct
	public void postInit() {
		final String smtpAppenderName = "WsLogger_SMTPAppender";
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		org.apache.logging.log4j.core.config.Configuration config = ctx.getConfiguration();
		LoggerConfig rootLoggerConfig = config.getLoggerConfig("");

		// Looks the appender up by name on the root logger config. Stopping it after removal
		// releases it, and updateLoggers applies the removal before any replacement is added.
		Appender oldSmtpAppender = rootLoggerConfig.getAppenders().entrySet().stream()
				.filter(e -> e.getKey().equals(smtpAppenderName)) // filter the query on the appender key
				.map(Map.Entry::getValue).findFirst().orElse(null); // assuming you want the first Appender with that
																	// name
		if (oldSmtpAppender != null) {
			// removed old appender to the root logger
			rootLoggerConfig.removeAppender(smtpAppenderName);
			oldSmtpAppender.stop();
			ctx.updateLoggers();
		}
		try {

			MapSqlParameterSource args = new MapSqlParameterSource();
			args.addValue("hostname", ResponseFilter.getHostname());
			// The server row is matched on the host name reported by ResponseFilter; if there is
			// no row, no appender is added and an error is logged.
			Server server = masterBaseDao_r.getQueryItem(
					"select id, setting from server where hostname = :hostname", Server.class, args);
			if (server == null) {
				logger.error("unable to set smpt setting for host {}", ResponseFilter.getHostname());
				return;
			}

			// path(...).asBoolean(false) yields false when the enabled flag is absent, so a
			// missing flag leaves the appender off.
			boolean isSmptAppenderEnabled = server.getSetting().with("ws").with("smtp_appender").path("enabled")
					.asBoolean(false);
			if (!isSmptAppenderEnabled) {
				logger.info("smtp appender not enabled");
				return;
			}

			logger.info("smtp appender enabled");

			// The subject carries the host name, this logger's name and the CTX value from the
			// thread context map. Each body line shows the date, level, short logger name, the
			// IDENTIFIER context value and the message.
			String subject = "LOG %X{CTX} NOTIFY: server=" + ResponseFilter.getHostname() + ", origin="
					+ logger.getName();
			Layout<?> layout = PatternLayout.newBuilder()//
					.withPattern("%d %-5p: [%20c{1}] - %X{IDENTIFIER} - %m%n")//
					.build();
			BurstFilter burstFilter = BurstFilter.newBuilder()//
					.setRate(1)//
					.setMaxBurst(5)//
					.setLevel(Level.ERROR)// ignore below
					.build();

			LevelMatchFilter levelMatchFilter = LevelMatchFilter.newBuilder()//
					.setLevel(Level.ERROR)//
					.build();

			CompositeFilter compositeFilter = CompositeFilter.createFilters( //
					new Filter[] { levelMatchFilter, burstFilter });

			SmtpConfig smtpSetting = singletoneCommonUtils.getGlobalSmtpConfiguration();

			logger.info("setting up SroSmtpAppender to {}:{} useSSL={} username={}",
					smtpSetting.getHost(), smtpSetting.getPort(), smtpSetting.getUse_ssl(), smtpSetting.getUsername());

			// The protocol is smtps when use_ssl is positive and plain smtp otherwise.
			Appender smtpAppender = SroSmtpAppender.newBuilder()
					//
					.setBufferSize(1024)//
					.setSmtpHost(smtpSetting.getHost())//
					.setSmtpPort(smtpSetting.getPort())//
					.setSmtpProtocol(smtpSetting.getUse_ssl() > 0 ? "smtps" : "smtp")//
					.setSmtpUsername(smtpSetting.getUsername())//
					.setSmtpPassword(smtpSetting.getPassword())//
					.setFrom(smtpSetting.getFrom())//
					.setTo("hostmaster@corp.example")//
					.setSubject(subject)//
					.setLayout(layout)//
					.setName(smtpAppenderName)//
					.setFilter(compositeFilter)//
					.build();
			// The appender is started before it is registered with the configuration and the root
			// logger, so it is ready when events arrive. The finally block's updateLoggers applies
			// the change, and it also runs after the early returns above.
			smtpAppender.start();

			config.addAppender(smtpAppender);
			ctx.getRootLogger().addAppender(smtpAppender);
		} catch (Exception e) {
			logger.error("Unable to init {}", smtpAppenderName, e);
		} finally {
			ctx.updateLoggers();
		}
	}
	
}
