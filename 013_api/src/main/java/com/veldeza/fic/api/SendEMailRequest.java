/*
 * Holds the fields of an email-sending request: sender id and address, recipient, subject, body,
 * two Boolean flags, and a nested Include object that chooses which items go with the message.
 * Snake_case naming turns a field such as recipientEmail into recipient_email, and NON_NULL drops
 * any field left unset. Because include is created with the request, it is written unless it is
 * set to null. SendEMailRequestSerializer wraps the whole object under a data key.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SendEMailRequest {

	private Integer senderId;
	private String senderEmail;
	private String recipientEmail;
	private String subject;
	private String body;
	private Boolean attachPdf;
	private Boolean sendCopy;

	/**
	 * Include is an inner non-static class, so each instance belongs to an enclosing
	 * SendEMailRequest. Its public fields keep their own names such as delivery_note, and by
	 * default only document is true.
	 */
	public class Include {
		public Boolean document = true;
		// valori possibili sono: 'true' o 'false'
		public Boolean delivery_note = false; // allega DDT, true o false
		public Boolean attachment = false; // allega attachment, true o false
		public Boolean accompanying_invoice = false; // allega Fattura Accompagnatoria, true o false
	}

	private Include include = new Include();

	public Boolean getSendCopy() {
		return sendCopy;
	}

	public void setSendCopy(Boolean sendCopy) {
		this.sendCopy = sendCopy;
	}

	public Include getInclude() {
		return include;
	}

	public void setInclude(Include include) {
		this.include = include;
	}

	public String getSenderEmail() {
		return senderEmail;
	}

	public void setSenderEmail(String senderEmail) {
		this.senderEmail = senderEmail;
	}

	public String getRecipientEmail() {
		return recipientEmail;
	}

	public void setRecipientEmail(String recipientEmail) {
		this.recipientEmail = recipientEmail;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Boolean getAttachPdf() {
		return attachPdf;
	}

	public void setAttachPdf(Boolean attachPdf) {
		this.attachPdf = attachPdf;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}
}
