/*
 * Marketplace-specific BaseException whose constructors pass an error code, context, original
 * message, cause and format arguments straight through to the base class.
 */
package com.veldeza.marketplace;

import com.veldeza.common.exception.BaseException;

public class MarketplaceException extends BaseException {
	
	private static final long serialVersionUID = 1L;

	public MarketplaceException(String code,String context){
		super(code,context);
	}
	
	public MarketplaceException(String code,String context,String originalMessage){
		super(code,context,originalMessage);
	}
	
	public MarketplaceException(String code,String context,String originalMessage,Throwable ex){
		super(code,context,originalMessage,ex);
	}
	
	public MarketplaceException(String code,String context,String originalMessage,Object[] args){
		super(code,context,originalMessage,args);
	}
	
	public MarketplaceException(String code,String context,String originalMessage,Throwable e,Object[] args){
		super(code,context,originalMessage,e,args);
	}
	
	/**
	 * Shorthand for the full form: the message fills the context slot, with an empty original
	 * message and no arguments.
	 */
	public MarketplaceException(String code,String message,Exception e){
		super(code,message,"",e,new Object[]{});
	}
}
