/*
 * Contract: match tests one line; getCode gives that line's code.
 */
package com.veldeza.company.ws.translation;

public interface StringEnhancer {

	public boolean match( String msg );
	
	public String getCode( String msg );
}
