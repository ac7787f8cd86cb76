/*
 * Jackson-bound dispatch notification made of a header, item lines and a summary. Unknown keys are
 * dropped on reading, and null parts are left out on writing.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GetOrderDispatchResponse {

	private DispatchNotificationHeader dispatchNotificationHeader;
	/**
	 * Holds one entry per dispatched line, and stays null rather than empty when the JSON lacks
	 * this key.
	 */
	private List<DispatchNotificationItemList> dispatchNotificationItemList;
	private DispatchNotificationSummary dispatchNotificationSummary;
}
