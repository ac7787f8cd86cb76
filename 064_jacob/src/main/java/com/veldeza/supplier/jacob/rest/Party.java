/*
 * One party in an order, identified by its role and an address.
 */
package com.veldeza.supplier.jacob.rest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.veldeza.supplier.jacob.enums.PartyRoleEnum;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Party {

	private String partyId;
	private PartyRoleEnum partyRole;
	private Address address;
	
	/**
	 * Sets only the role and the address. partyId stays null, so under NON_NULL it is left out of
	 * the JSON unless set later.
	 */
	public Party(PartyRoleEnum role, Address address) {
		
		this.partyRole = role;
		this.address = address;
	}
}
