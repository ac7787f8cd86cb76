/*
 * Carries a content stream together with its length in bytes and an optional name, which stays
 * null when the two-argument constructor is used.
 */
package com.veldeza.supplier.origin;

import java.io.InputStream;

public class OriginResult {
	
	private  final InputStream inputStream;
	private  final long length;
		private final String name;
	
	public OriginResult(final InputStream inputStream, final long length) {
		this(inputStream,length,null);
	}

	
	public OriginResult(final InputStream inputStream, final long length, final String name) {
		this.inputStream = inputStream;
		this.length = length;
		this.name = name;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getLength() {
		return length;
	}


	public String getName() {
		return name;
	}
	
	
}
