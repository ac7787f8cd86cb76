package com.veldeza.master.ws.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Link between a partner and an entity of a PartnerTargetEnum target (reference is the entity id).
 */
@Getter
@Setter
public class Entity_partnerDto {
	private Long id;
	private Long partner;
	/**
	 * Id of the linked entity; this row does not store its table.
	 */
	private Long reference;
	private String code;
	private JsonNode setting;
	private Date created;
	private Date modified;
}
