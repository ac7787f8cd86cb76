package com.veldeza.master.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Partner (sr_master.partner) as shown to the web client.
 */
@Getter
@Setter
public class PartnerDto {
	private Long id;
	private String name;
	private String vat;
	/**
	 * Free-form JSON setting, passed through as stored.
	 */
	private JsonNode setting;
	private Date created;
	private Date modified;
}
