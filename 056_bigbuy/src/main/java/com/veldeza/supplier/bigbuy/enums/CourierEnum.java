/*
 * Maps BigBuy courier identifiers to constants, each holding a numeric code, a display name and an
 * srCode. Both lookups scan every constant in declaration order and, when nothing matches, log an
 * error and return null instead of throwing.
 */
package com.veldeza.supplier.bigbuy.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum CourierEnum {
	CHRONO (1, "chrono", ""),
	CORREOS (2, "correos", ""),
	GLS (3, "gls", ""),
	SEUR (4, "seur", ""),
	TNT (6, "tnt", ""),
	CAMPILLO (7, "campillo", ""),
	DHL (10, "dhl", ""),
	UPS (11, "ups", ""),
	DACHSER (12, "dachser", ""),
	CORREOS_INTL (13, "correos international", ""),
	PALLET (14, "pallet delivery", ""),
	DHL_FREIGHT (18, "dhl freight", ""),
	MOLDTRANS (19, "moldtrans", ""),
	XPO_LOGISTICS (20, "xpo logistics", ""),
	KUEHNE_NAGEL (21, "kuehne nagel", ""),
	TRANSAHER (22, "transaher", ""),
	TRANSNATUR (23, "transnatur", ""),
	POSTAL_SERVICE (26, "postal service", ""),
	DBSCHENKER (27, "db schenker", ""),
	COLISSIMO (28, "colissimo", ""),
	CHRONOPOST (29, "chronopost", ""),
	DPD (30, "dpd", ""),
	STANDARD (31, "standard shipment", ""),
	FEDEX (32, "fedex", ""),
	SENDING (34, "sending", ""),
	ZELERIS (35, "Zeleris", ""),
	CTT (36, "CTT", ""),
	SMART_SHIPMENT (37, "Smart Shipment", ""),
	COLIS (38, "Colis Prive", ""),
	ADER (39, "ADER", ""),
	GOI (40, "GOI", ""),
	RHENUS (41, "Rhenus", ""),
	CHEZ_VOUS (43, "C Chez Vous", "");

	private final static Logger logger = LoggerFactory.getLogger(CourierEnum.class);
	
	private Integer code;
	private String name;
	private String srCode;
	
	private CourierEnum(Integer code, String name, String srCode) {
		this.code = code;
		this.name = name;
		this.srCode = srCode;
	}

	/**
	 * Case-insensitive match on the display name, e.g. "DHL FREIGHT" gives DHL_FREIGHT; a null
	 * argument matches nothing, so it is logged and null is returned.
	 */
	public static CourierEnum fromName(String c) {
		for (CourierEnum e : values()) {
			if (e.name.equalsIgnoreCase(c))
				return e;
		}

		logger.error("BigBuy courier unknown '{}'", c);
		return null;
	}
	
	/**
	 * Jackson calls this when reading JSON, so incoming couriers arrive as numeric codes, while
	 * getName supplies the value written out. Codes have gaps: 5, 8 or 9 have no constant and
	 * yield null.
	 */
	@JsonCreator
	public static CourierEnum fromCode(Integer code) {
		for (CourierEnum e : values()) {
			if (e.code == code)
				return e;
		}

		logger.error("BigBuy courier unknown '{}'", code);
		return null;
	}

	@JsonValue
	public String getName() {
		return this.name;
	}
	
	public Integer getCode() {
		return this.code;
	}

	public String getSrCode() {
		return this.srCode;
	}

}
