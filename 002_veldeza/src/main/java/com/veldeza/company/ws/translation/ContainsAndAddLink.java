/*
 * Pairs a literal substring with a fixed code: match tests containment anywhere in the line, and
 * getCode ignores the line.
 */
package com.veldeza.company.ws.translation;

public class ContainsAndAddLink implements StringEnhancer{

	protected final String match;
	protected final String code;
	
	ContainsAndAddLink( String match, String code ){
		this.match = match ;
		this.code = code;
	}
	
	@Override
	public boolean match(String msg) {
		return msg.contains( this.match );
	}

	@Override
	public String getCode( String msg ) {
		return this.code ;
	}

}
