package com.veldeza.common.model.db.master;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Exchange rate from currency_in to currency_out, valid between valid_from and valid_until.
 */
@Getter
@Setter
public class Loc_rate implements MasterTable {

	private Long id = 0L;
	private String currency_in;
	private String currency_out;
	/**
	 * A Double, so amounts converted with it may need rounding.
	 */
	private Double rate;
	private Date valid_from;
	private Date valid_until;
	private Date created;
	private Date modified;
}
