/*
 * Bean for a company message row, addressed by account and shop ids, with subject, body, an info
 * text, sender name and e-mail, a read flag and an optional expiry. Numbers default to 0 and text
 * to "". expiration_date, created and modified stay null until set.
 */
package com.veldeza.common.model.db.company;

import com.veldeza.common.model.db.WithIdAndModified;

import java.util.Date;

/**
 * Message shown to the accounts of a company; account 0 means every account.
 */
public class Message implements CompanyTable, WithIdAndModified {

	private Long id = 0L;
	private Long account = 0L;
	/**
	 * Id of the shop, 0 by default; stored as given with no check here.
	 */
	private Long shop = 0L;
	private String subject = "";
	private String message = "";
	/**
	 * Plain text, not parsed as JSON, unlike the info columns of Order_head.
	 */
	private String message_info = "";
	private String from_name = "";
	private String from_email = "";
	/**
	 * Integer flag, 0 by default. Nothing here limits it to 0 and 1.
	 */
	private Integer is_read = 0;
	/**
	 * Null when no expiry is set. This class never compares it with the current time.
	 */
	private Date expiration_date = null;
	private Date created = null;
	private Date modified = null;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getAccount() {
		return account;
	}

	public void setAccount(Long account) {
		this.account = account;
	}

	public Long getShop() {
		return shop;
	}

	public void setShop(Long shop) {
		this.shop = shop;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage_info() {
		return message_info;
	}

	public void setMessage_info(String message_info) {
		this.message_info = message_info;
	}

	public String getFrom_name() {
		return from_name;
	}

	public void setFrom_name(String from_name) {
		this.from_name = from_name;
	}

	public String getFrom_email() {
		return from_email;
	}

	public void setFrom_email(String from_email) {
		this.from_email = from_email;
	}

	public Integer getIs_read() {
		return is_read;
	}

	public void setIs_read(Integer is_read) {
		this.is_read = is_read;
	}

	public Date getExpiration_date() {
		return expiration_date;
	}

	public void setExpiration_date(Date expiration_date) {
		this.expiration_date = expiration_date;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}
}
