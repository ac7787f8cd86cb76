package com.veldeza.common.driver;

import org.slf4j.Logger;

/**
 * Logger handed to marketplace, supplier and billing drivers (slf4j-style format and arguments).
 */
public interface DriverLogger {

	void info(String format, Object... arguments);

	void warn(String format, Object... arguments);

	void error(String format, Object... arguments);

	/**
	 * Lets a driver skip building costly info arguments when they would be discarded.
	 */
	boolean isInfoEnabled();

	/**
	 * A driver logger writing to the given slf4j logger.
	 */
	DriverLogger withSlf4j(Logger logger);

	/**
	 * Discards everything; stays silent even when paired with an slf4j logger.
	 */
	DriverLogger NOOP = new DriverLogger() {
		@Override
		public void info(String format, Object... arguments) {
		}

		@Override
		public void warn(String format, Object... arguments) {
		}

		@Override
		public void error(String format, Object... arguments) {
		}

		@Override
		public boolean isInfoEnabled() {
			// False, so callers guarded by isInfoEnabled skip that work entirely.
			return false;
		}

		@Override
		public DriverLogger withSlf4j(Logger logger) {
			return this;
		}
	};
}
