/*
 * Lookup keys naming the routing datasource's two target pools.
 */
package com.veldeza.master.spring;

public enum DataSourceType {
	READ_WRITE, READ_ONLY
}
