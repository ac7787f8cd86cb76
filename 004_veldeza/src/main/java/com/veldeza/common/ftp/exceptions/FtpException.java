/*
 * Exception type for the FTP layer, built on BaseException with a code, a context, a message, an
 * optional cause and optional args. Each constructor only forwards to BaseException; the CODE
 * overloads pass the constant's name as the code.
 */
package com.veldeza.common.ftp.exceptions;

import com.veldeza.common.exception.BaseException;

public class FtpException extends BaseException{
	public enum CODE
	{
		;
		
	}

	public FtpException(String code, String context, String originalMessage, Object[] args) {
		super(code, context, originalMessage, args);
	}
	public FtpException(String code, String context, String originalMessage, Throwable ex, Object[] args) {
		super(code, context, originalMessage, ex, args);
	}
	public FtpException(String code, String context, String originalMessage, Throwable ex) {
		super(code, context, originalMessage, ex);
	}
	public FtpException(CODE code, String context, String originalMessage) {
		super(code.toString(), context, originalMessage);
	}
	public FtpException(String code, String context, String originalMessage) {
		super(code, context, originalMessage);
	}
	
	public FtpException(String code, String context) {
		super(code, context);
	}
	
	public FtpException(CODE code, String context) {
		super(code.toString(), context);
	}
	
	/**
	 * Wraps another FtpException: keeps its code and args, passes its getMessage as the context,
	 * puts newMessage on a line above its original message, and chains it as the cause.
	 */
	public FtpException(String newMessage, FtpException e) {
		super(e.getCode(),
				e.getMessage(), 
				newMessage+"\n"+e.getOriginalMessage(), 
				e,e.getArgs()
				);
	}
	
	
}
