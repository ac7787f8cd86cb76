/*
 * Holds one company-table order row: its id and modification time, which the CompanyTable and
 * WithIdAndModified interfaces it implements cover, plus the product id, transaction id and title
 * used in feedback handling. Each string starts empty.
 */
package com.veldeza.marketplace.getFeedback;

import com.veldeza.common.model.db.WithIdAndModified;
import com.veldeza.common.model.db.company.CompanyTable;

import java.util.Date;

/**
 * Order row for feedback handling: the marketplace product and transaction ids the feedback
 * lookup needs, with the row title.
 */
public class GetFeedback_order_row implements CompanyTable , WithIdAndModified {
	/**
	 * Starts at 0 rather than null, so getId returns null only after setId(null).
	 */
	private Long id = 0L;
	/**
	 * Unlike the other fields, modified starts null, so callers must handle null before
	 * setModified is called.
	 */
	private Date modified = null;
	private String product_id = "";
	private String transaction_id = "";
	private String title = "";

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getModified() {
		return modified;
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
