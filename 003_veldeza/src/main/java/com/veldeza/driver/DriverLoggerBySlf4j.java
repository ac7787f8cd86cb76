/*
 * Adapts an SLF4J Logger to the DriverLogger interface, forwarding each warn, info and error call
 * with its format string and arguments unchanged.
 */
package com.veldeza.driver;

import com.veldeza.common.driver.DriverLogger;

import org.slf4j.Logger;

public class DriverLoggerBySlf4j implements DriverLogger {

    private Logger logger;
    
    public DriverLoggerBySlf4j(Logger logger) {
        this.logger = logger;
    }
    
    
    public void warn(String format, Object... arguments) {
        logger.warn(format, arguments);
    }

    /**
     * Compares by reference: the same Logger instance returns this wrapper, any other logger gets
     * a new wrapper, and this one is left unchanged.
     */
    public DriverLogger withSlf4j(Logger _logger) {
        if (_logger == logger) {
            return this;
        } else {
            return new DriverLoggerBySlf4j(_logger);
        }
    }


    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }


    @Override
    public void info(String format, Object... arguments) {
        logger.info(format, arguments);
    }


    public void error(String string, Object... arguments) {
        logger.error(string, arguments);
    }

}
