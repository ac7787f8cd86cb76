/*
 * Plain data holder for a company's consent record: integer flags, each paired with a document
 * URL, plus the owning company id, a client IP string and created/modified dates. Every field is
 * read and written through a matching getter and setter, with no checks or conversion, so null and
 * any integer pass straight through. Numeric fields start at zero and strings at empty, while the
 * two dates start as null. It implements only MasterTable, not WithIdAndModified as the other
 * master rows here do.
 */
package com.veldeza.common.model.db.master;

public class Company_agreement implements MasterTable {
	/**
	 * Starts at 0 rather than null, unlike the id in Channel_category_root.
	 */
	private Long id = 0l;
	/**
	 * Each flag is an Integer defaulting to 0. No setter limits its range, so any integer or null
	 * can be stored.
	 */
	private Integer privacy = 0;
	private Integer eula = 0;
	private Integer vexatious_terms = 0;
	private Integer manage_data = 0;
	private Integer eula_vexatious_terms = 0;

	/**
	 * Each URL pairs by name with one of the flags above. The defaults are empty strings, not
	 * null, so a caller can read them without a null check until a setter stores null.
	 */
	private String privacy_document_url = "";
	private String eula_document_url="";
	private String vexatious_terms_document_url="";
	private String manage_data_document_url="";
	private String eula_vexatious_terms_document_url="";

	/**
	 * Id of the owning company, 0 until setCompany is called.
	 */
	private Long company = 0l;
	/**
	 * Both dates start null and change only through their setters. Nothing in this class fills
	 * them in automatically.
	 */
	private java.util.Date created = null;
	private java.util.Date modified = null;
	/**
	 * Follows the same flag-plus-URL pattern as the five flags above, with the same 0 and
	 * empty-string defaults, but is declared apart from them.
	 */
	private Integer privacy_responsible = 0;
	private String privacy_responsible_url="";
	/**
	 * Kept as free text; nothing in this class checks its format.
	 */
	private String client_ip="";

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPrivacy() {
		return this.privacy;
	}

	public void setPrivacy(Integer privacy) {
		this.privacy = privacy;
	}

	public Integer getEula() {
		return this.eula;
	}

	public void setEula(Integer eula) {
		this.eula = eula;
	}

	public Integer getVexatious_terms() {
		return this.vexatious_terms;
	}

	public void setVexatious_terms(Integer vexatious_terms) {
		this.vexatious_terms = vexatious_terms;
	}

	public Integer getManage_data() {
		return this.manage_data;
	}

	public void setManage_data(Integer manage_data) {
		this.manage_data = manage_data;
	}

	public Integer getEula_vexatious_terms() {
		return this.eula_vexatious_terms;
	}

	public void setEula_vexatious_terms(Integer eula_vexatious_terms) {
		this.eula_vexatious_terms = eula_vexatious_terms;
	}

	public String getPrivacy_document_url() {
		return this.privacy_document_url;
	}

	public void setPrivacy_document_url(String privacy_document_url) {
		this.privacy_document_url = privacy_document_url;
	}

	public String getEula_document_url() {
		return this.eula_document_url;
	}

	public void setEula_document_url(String eula_document_url) {
		this.eula_document_url = eula_document_url;
	}

	public String getVexatious_terms_document_url() {
		return this.vexatious_terms_document_url;
	}

	public void setVexatious_terms_document_url(String vexatious_terms_document_url) {
		this.vexatious_terms_document_url = vexatious_terms_document_url;
	}

	public String getManage_data_document_url() {
		return this.manage_data_document_url;
	}

	public void setManage_data_document_url(String manage_data_document_url) {
		this.manage_data_document_url = manage_data_document_url;
	}

	public String getEula_vexatious_terms_document_url() {
		return this.eula_vexatious_terms_document_url;
	}

	public void setEula_vexatious_terms_document_url(String eula_vexatious_terms_document_url) {
		this.eula_vexatious_terms_document_url = eula_vexatious_terms_document_url;
	}

	public Long getCompany() {
		return this.company;
	}

	public void setCompany(Long company) {
		this.company = company;
	}

	public java.util.Date getCreated() {
		return this.created;
	}

	public void setCreated(java.util.Date created) {
		this.created = created;
	}

	public java.util.Date getModified() {
		return this.modified;
	}

	public void setModified(java.util.Date modified) {
		this.modified = modified;
	}
	public Integer getPrivacy_responsible() {
		return this.privacy_responsible;
	}

	public void setPrivacy_responsible(Integer privacy_responsible) {
		this.privacy_responsible = privacy_responsible;
	}
	public String getPrivacy_responsible_url() {
		return this.privacy_responsible_url;
	}

	public void setPrivacy_responsible_url(String privacy_responsible_url) {
		this.privacy_responsible_url = privacy_responsible_url;
	}
	public String getClient_ip() {
		return this.client_ip;
	}

	public void setClient_ip(String client_ip) {
		this.client_ip = client_ip;
	}
}
