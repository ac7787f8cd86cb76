/*
 * BaseException for listing pricing errors, able to write its error state onto a listing.
 */
package com.veldeza.common.pricing;

import com.veldeza.common.CommonUtils;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.model.db.company.Listing;

import java.util.Map;

public class ListingException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ListingException(String code, String message, String originalMessge, Map<String, Object> mapArgs) {
		super(code, message, originalMessge, mapArgs);
	}

	/**
	 * Stores a localized JSON message for this exception's code under the "CommonCore" context. It
	 * also marks the listing's message class as "error" and blanks its message code.
	 */
	public void populateListingForError(Listing l) {
		l.setMessage_content(CommonUtils.jsonLocalizedMessage("CommonCore",
				getCode()));
		l.setMessage_class("error");
		l.setMessage_code("");
	}
}
