package com.veldeza.common.model.db.master;

import lombok.Getter;
import lombok.Setter;

/**
 * Place row of sr_master.loc_place (city, province and zip code of a country).
 */
@Getter
@Setter
public class Loc_place implements MasterTable {

	private Long id = 0L;
	private String city;
	private String county_or_province;
	/**
	 * Unlike most master rows, there are no created or modified fields.
	 */
	private String county_or_province_abbr;
	private String country;
	private String country_abbr;
	private String zip_code;
}
