/*
 * Maps a JSON body whose data key holds an array into a list of FicPaymentAccount, with snake_case
 * naming, unknown keys ignored on read and a null list omitted when written.
 */
package com.veldeza.fic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PaymentAccountsResponse {

	private List<FicPaymentAccount> data;

	public List<FicPaymentAccount> getData() {
		return data;
	}

	public void setData(List<FicPaymentAccount> data) {
		this.data = data;
	}

}
