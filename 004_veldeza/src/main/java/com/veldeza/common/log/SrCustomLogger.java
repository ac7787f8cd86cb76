/*
 * Defines a small logging facade with info and error methods. Its nested implementation, created
 * through build, forwards every call unchanged to the SLF4J Logger it wraps.
 */
package com.veldeza.common.log;

import org.slf4j.Logger;

public interface SrCustomLogger {

	static SrCustomLogger build(Logger logger) {
		return new SrCustomSlf4jLogger(logger);
	}

	/**
	 * The separate one-argument overloads let a call with a single value bind here without
	 * building a varargs array.
	 */
	void info(String format, Object arg);

	void info(String format, Object... args);

	void error(String format, Object arg);

	void error(String format, Object... args);

	class SrCustomSlf4jLogger implements SrCustomLogger {

		private final Logger logger;

		SrCustomSlf4jLogger(Logger logger) {
			this.logger = logger;
		}


		@Override
		public void info(String format, Object arg) {
			logger.info(format, arg);
		}

		@Override
		public void info(String format, Object... args) {
			logger.info(format, args);
		}

		@Override
		public void error(String format, Object arg) {
			logger.error(format, arg);
		}

		@Override
		public void error(String format, Object... args) {
			logger.error(format, args);
		}
	}
}
