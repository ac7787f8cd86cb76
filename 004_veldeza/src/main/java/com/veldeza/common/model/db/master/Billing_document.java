/*
 * Maps one billing_document row tied to a company and a payment transaction, with enums for its
 * document type, send status and message class, plus the external id and billing date. extra_info
 * is kept as a JSON object: the String setter parses the column text through JsonColumns, tagged
 * with the column name and current id.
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
 * Billing document of a payment transaction (sr_master.billing_document), sent to the invoicing service.
 */
@Getter
@Setter
public class Billing_document implements MasterTable, WithIdAndModified {

	public enum BillingDocumentType {
		invoice,
		raw_billing
	}

	public enum BillingDocumentStatus {
		none,
		pending,
		working,
		sent,
		error,
		skip
	}

	public enum BillingDocumenMessageClass {
		none,
		error
	}

	private Long id = 0L;
	private Long company;
	private Long payment_transaction;
	private BillingDocumentType document_type;
	private BillingDocumentStatus status;
	private BillingDocumenMessageClass message_class;
	private String message_content;
	private String external_id;
	private Date billing_date;
	private ObjectNode extra_info;
	private Date created;
	private Date modified;

	/**
	 * A missing object is replaced by an empty one and stored, so edits made through the returned
	 * node persist on this instance.
	 */
	public ObjectNode getExtra_info() {
		if (extra_info == null) {
			extra_info = JsonNodeFactory.instance.objectNode();
		}
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = JsonColumns.parseObject(extra_info, "billing_document.extra_info", id);
	}
}
