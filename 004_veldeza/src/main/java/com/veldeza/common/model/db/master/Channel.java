/*
 * Plain row of a marketplace sales channel: the marketplace id and area, channel code, name and
 * description, country fields, language, currency, a numeric VAT value, status and timestamps.
 */
package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Sales channel of a marketplace (sr_master.channel): one country/language/currency area.
 */
@Getter
@Setter
public class Channel implements MasterTable {

	private Long id = 0L;
	private Long marketplace;
	private String marketplace_area;
	private String channel_code;
	private String name;
	private String description;
	private String country;
	private String country2;
	private String billing_country;
	private String lang;
	private String currency;
	private Double vat;
	private String status;
	private Date created;
	private Date modified;
}
