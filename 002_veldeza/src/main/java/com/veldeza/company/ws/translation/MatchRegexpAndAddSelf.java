/*
 * Whole-line regex test whose code is the line itself, so the matched text is its own code.
 */
package com.veldeza.company.ws.translation;

public class MatchRegexpAndAddSelf implements StringEnhancer {

	protected final String match;
	
	public MatchRegexpAndAddSelf(String match) {
		this.match = match;
	}

	@Override
	public boolean match(String msg) {
		return msg.matches(match);
	}

	@Override
	public String getCode( String msg ) {
		return msg;
	}
}
