/*
 * Maps one company row: contact and tax data, status and flags, the setting and adwords_track JSON
 * objects, and the server id and database name that place its data. Both JSON columns follow the
 * same pattern. A String setter parses the text through JsonColumns, tagged with the column name
 * and id, and the getter puts an empty object in place of null. _isArchived interprets the
 * archived flag.
 */
package com.veldeza.common.model.db.master;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.model.JsonColumns;
import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Company row of sr_master.company: its database lives on server_sr_company in db_sr_company.
 */
@Getter
@Setter
public class Company implements MasterTable, WithIdAndModified {

	private Long id = 0L;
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
	/**
	 * 0 none, 1 archived, -1 unarchive in progress.
	 */
	private Integer archived = 0;
	private Integer demo;
	private Integer schedule_rebuild;
	private Integer request_feedback;
	private Integer auto_renew;
	private ObjectNode adwords_track;
	private String note;
	private String maintainance_sql;
	/**
	 * Id of a Server row; together with db_sr_company it tells which host and database hold this
	 * company's data.
	 */
	private Long server_sr_company;
	private String db_sr_company;
	private Date registration_date;
	private Date last_polling_date;
	private ObjectNode setting;
	private Date created;
	private Date modified;

	/**
	 * The empty object is kept in the field, so settings added through it stay on this instance.
	 */
	public ObjectNode getSetting() {
		if (setting == null) {
			setting = JsonNodeFactory.instance.objectNode();
		}
		return setting;
	}

	/**
	 * Receives the raw column text. Parse problems are reported with "company.setting" and the id
	 * held at that moment.
	 */
	public void setSetting(String setting) {
		this.setting = JsonColumns.parseObject(setting, "company.setting", id);
	}

	public ObjectNode getAdwords_track() {
		if (adwords_track == null) {
			adwords_track = JsonNodeFactory.instance.objectNode();
		}
		return adwords_track;
	}

	public void setAdwords_track(String adwords_track) {
		this.adwords_track = JsonColumns.parseObject(adwords_track, "company.adwords_track", id);
	}

	/**
	 * True while the company data sits in the archive, also during an unarchive in progress.
	 */
	public boolean _isArchived() {
		// Null counts as not archived and any nonzero value counts as archived; for example,
		// archived = -1 returns true.
		return archived != null && archived != 0;
	}
}
