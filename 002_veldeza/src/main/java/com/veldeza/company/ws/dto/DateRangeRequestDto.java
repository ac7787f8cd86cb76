package com.veldeza.company.ws.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

import lombok.Getter;
import lombok.Setter;

/**
 * A period given in a request body or in the query string; either end may be left open.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
public class DateRangeRequestDto {
	/**
	 * The ISO date format (yyyy-MM-dd) governs Spring's binding from the query string. An omitted
	 * end stays null.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private Date from;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
	private Date to;
}
