/*
 * Converts an XMLGregorianCalendar to a Date, returning null when conversion throws, including for
 * null input.
 */
package com.veldeza.marketplace.amazon.mws;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

public class MWSUtils {
	public static Date convertDate(XMLGregorianCalendar input) {
		Date ret = null;
		try {
			ret = input.toGregorianCalendar().getTime();
		} catch (Exception ex) {}
		return ret;
	}
}
