/*
 * Names the file name parameters by their pattern text.
 */
package com.veldeza.common.export;

import java.util.NoSuchElementException;

public enum ExportFilenameParameterEnum {

	DAYCOUNTER("day-counter"), DATE("ddMMyy");
	
	String pattern;
	
	ExportFilenameParameterEnum(String pattern) {
		this.pattern = pattern;		
	}
	
	/**
	 * Matching ignores case, so "DAY-COUNTER" gives DAYCOUNTER; null or unknown text throws
	 * NoSuchElementException with that text as its message.
	 */
	public static ExportFilenameParameterEnum fromPattern(String pattern) {
		for(ExportFilenameParameterEnum v : values()) {
			if(v.getPattern().equalsIgnoreCase(pattern)) {
				return v;
			}
		}
		
		throw new NoSuchElementException(pattern);
	}

	public String getPattern() {
		return pattern;
	}
}
