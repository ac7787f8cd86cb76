/*
 * Replaces substring search with a whole-line regex test; the fixed code is inherited.
 */
package com.veldeza.company.ws.translation;

public class MatchRegexpAndAddLink extends ContainsAndAddLink {

	MatchRegexpAndAddLink(String match, String link) {
		super(match, link);
	}

	@Override
	public boolean match(String msg) {
		return msg.matches(this.match);
	}

}
