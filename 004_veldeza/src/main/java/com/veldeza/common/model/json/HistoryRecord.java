package com.veldeza.common.model.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Entry of a driver_info history: what happened (action), when (UTC), a description and the
 * state of the object at that moment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Getter
@Setter
public class HistoryRecord<T> {

	public enum Action {
		SENT, READ_STATUS, DUPLICATION, RECONCILIATION, CANCEL, ERROR
	}

	private Action action;
	/**
	 * Written as UTC text to the second with a literal Z, so milliseconds are lost on a write and
	 * read round trip.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'", timezone = "UTC")
	private Date dateUTC;
	private String description;
	/**
	 * Generic type is erased, so reading without a typed reference yields maps rather than T.
	 */
	private T currentObject;
}
