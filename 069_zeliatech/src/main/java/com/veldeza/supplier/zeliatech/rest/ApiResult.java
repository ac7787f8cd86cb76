/*
 * Jackson-mapped holder for the outcome block of a Zeliatech call: a begin and end date, two
 * transaction identifiers and a list of ApiResultDetail entries. Unknown JSON properties are
 * skipped on read, and null fields are left out when the object is written.
 */
package com.veldeza.supplier.zeliatech.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApiResult {
	
	/**
	 * Both dates go through ZeliatechDateDeserializer, so text it cannot parse is logged and
	 * becomes null instead of failing the whole response.
	 */
	@JsonDeserialize(using = ZeliatechDateDeserializer.class)
	private Date beginDate;
	@JsonDeserialize(using = ZeliatechDateDeserializer.class)
	private Date endDate;
	private String zeliatechTransactionId;
	private String consumerTransactionId;
	private List<ApiResultDetail> resultDetails;
	
	public Date getBeginDate() {
		return beginDate;
	}
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getZeliatechTransactionId() {
		return zeliatechTransactionId;
	}
	public void setZeliatechTransactionId(String zeliatechTransactionId) {
		this.zeliatechTransactionId = zeliatechTransactionId;
	}
	public String getConsumerTransactionId() {
		return consumerTransactionId;
	}
	public void setConsumerTransactionId(String consumerTransactionId) {
		this.consumerTransactionId = consumerTransactionId;
	}
	public List<ApiResultDetail> getResultDetails() {
		return resultDetails;
	}
	public void setResultDetails(List<ApiResultDetail> resultDetails) {
		this.resultDetails = resultDetails;
	}
}
