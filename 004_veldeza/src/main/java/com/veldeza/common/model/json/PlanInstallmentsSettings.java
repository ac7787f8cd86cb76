/*
 * Installment plan settings bound by Jackson with snake_case names such as installments_number.
 * The number, frequency and first-installment delay start from the DEFAULT constants, so input
 * that omits them keeps those values. Unknown keys are ignored on input, and null fields are left
 * out on output.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PlanInstallmentsSettings {
	
	/**
	 * These static constants feed the field initializers below; changing one changes what any
	 * newly built or partly filled instance holds.
	 */
	@JsonIgnore public static final Integer DEFAULT_INSTALLMENTS_NUMBER = 1;
	@JsonIgnore public static final Integer DEFAULT_INSTALLMENTS_FREQUENCY = 30;
	@JsonIgnore public static final Integer DEFAULT_FIRST_INSTALLMENT_DELAY = 14;

	private Integer installmentsNumber = DEFAULT_INSTALLMENTS_NUMBER;
	private Integer installmentsFrequency = DEFAULT_INSTALLMENTS_FREQUENCY;
	/**
	 * No default: stays null, and so is omitted from JSON, until set.
	 */
	private Double firstInstallmentAmount;
	/**
	 * Null until set, and left out of output while null, so readers must treat null separately
	 * from false.
	 */
	private Boolean firstInstallmentPaid;
	private Integer firstInstallmentDelay = DEFAULT_FIRST_INSTALLMENT_DELAY;

	public Integer getInstallmentsNumber() {
		return installmentsNumber;
	}

	public void setInstallmentsNumber(Integer installmentsNumber) {
		this.installmentsNumber = installmentsNumber;
	}

	public Integer getInstallmentsFrequency() {
		return installmentsFrequency;
	}

	public void setInstallmentsFrequency(Integer installmentsFrequency) {
		this.installmentsFrequency = installmentsFrequency;
	}

	public Boolean getFirstInstallmentPaid() {
		return firstInstallmentPaid;
	}

	public void setFirstInstallmentPaid(Boolean firstInstallmentPaid) {
		this.firstInstallmentPaid = firstInstallmentPaid;
	}

	public Double getFirstInstallmentAmount() {
		return firstInstallmentAmount;
	}

	public void setFirstInstallmentAmount(Double firstInstallmentAmount) {
		this.firstInstallmentAmount = firstInstallmentAmount;
	}

	public Integer getFirstInstallmentDelay() {
		return firstInstallmentDelay;
	}

	public void setFirstInstallmentDelay(Integer firstInstallmentDelay) {
		this.firstInstallmentDelay = firstInstallmentDelay;
	}

}
