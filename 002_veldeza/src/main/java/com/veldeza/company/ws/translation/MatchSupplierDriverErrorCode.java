/*
 * Searches for a regex anywhere in a line: match uses find, and getCode returns the first matched
 * text, or the whole line when nothing is found.
 */
package com.veldeza.company.ws.translation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchSupplierDriverErrorCode implements StringEnhancer {

	protected final Pattern regex;
	
	public MatchSupplierDriverErrorCode( String match ) {
		this.regex = Pattern.compile( match );
	}

	@Override
	public boolean match( String msg ) {
		Matcher matcher = regex.matcher( msg );
		return matcher.find();
	}
	
	@Override
	public String getCode( String msg ) {
		Matcher matcher = regex.matcher( msg );
		if ( matcher.find() ) {
			return matcher.group();
		}
		return msg;
	}
}
