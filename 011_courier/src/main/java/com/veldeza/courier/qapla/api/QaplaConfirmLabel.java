/*
 * Labels to confirm for one courier: the courier, the creation date and the label ids.
 * QaplaApi.confirmLabel reads the courier to choose between two endpoint versions.
 */
package com.veldeza.courier.qapla.api;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.courier.qapla.enums.QaplaCourierEnum;

import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QaplaConfirmLabel {

	private QaplaCourierEnum courier;
	
	/**
	 * Written as date-only text. No timezone is given, so Jackson formats the date in its default
	 * zone, UTC.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private Date labelCreationDate;
	
	private List<Long> labelID;

	public QaplaCourierEnum getCourier() {
		return courier;
	}

	public void setCourier(QaplaCourierEnum courier) {
		this.courier = courier;
	}

	public Date getLabelCreationDate() {
		return labelCreationDate;
	}

	public void setLabelCreationDate(Date labelCreationDate) {
		this.labelCreationDate = labelCreationDate;
	}

	public List<Long> getLabelID() {
		return labelID;
	}

	public void setLabelID(List<Long> labelID) {
		this.labelID = labelID;
	}

	
	
}
