/*
 * Plain Lombok bean that carries one company's columns out to admin callers, with the JSON columns
 * kept as Jackson trees. CompanyMapper.toCompanyDto fills every field from the Company entity
 * except runRequestIdMoveCompany.
 */
package com.veldeza.master.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Company (sr_master.company) as listed to admins, with the id of a pending company move request.
 */
@Getter
@Setter
public class CompanyDto {
	private Long id;
	private String name;
	private String email;
	private String pec;
	private String phone;
	private String mobile;
	private String fax;
	private String address;
	private String city;
	private String zip;
	private String province;
	private String state;
	private String country;
	private String vat;
	private String fiscal_code;
	private String invoice_ecode;
	private String status;
	private Integer archived;
	private Integer demo;
	private Integer schedule_rebuild;
	private Integer request_feedback;
	private Integer auto_renew;
	private JsonNode adwords_track;
	private String note;
	private String maintainance_sql;
	private Long server_sr_company;
	private String db_sr_company;
	private Date registration_date;
	private Date last_polling_date;
	private JsonNode setting;
	private Date created;
	private Date modified;
	/**
	 * CompanyMapper does not set this field, so it stays null unless a caller sets it after
	 * mapping.
	 */
	private Long runRequestIdMoveCompany;
}
