/*
 * Holds one place row (city, province and its abbreviation, country and its abbreviation, zip
 * code) behind column-named getters and setters, and implements MasterTable so it fits the master
 * DAO methods bounded by that type.
 */
package com.veldeza.master.dao;

import com.veldeza.common.model.db.master.MasterTable;

/**
 * One distinct place row of sr_master.loc_place as read by LocPlaceDao.getProvinces.
 */
public class Provinces implements MasterTable {

	/**
	 * Every field starts as an empty string, so a column never set reads as "" rather than null.
	 */
	private String city = "";
	private String county_or_province = "";
	private String county_or_province_abbr = "";
	private String country = "";
	private String country_abbr = "";
	private String zip_code = "";

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty_or_province() {
		return county_or_province;
	}

	public void setCounty_or_province(String county_or_province) {
		this.county_or_province = county_or_province;
	}

	public String getCounty_or_province_abbr() {
		return county_or_province_abbr;
	}

	public void setCounty_or_province_abbr(String county_or_province_abbr) {
		this.county_or_province_abbr = county_or_province_abbr;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountry_abbr() {
		return country_abbr;
	}

	public void setCountry_abbr(String country_abbr) {
		this.country_abbr = country_abbr;
	}

	public String getZip_code() {
		return zip_code;
	}

	public void setZip_code(String zip_code) {
		this.zip_code = zip_code;
	}

}
